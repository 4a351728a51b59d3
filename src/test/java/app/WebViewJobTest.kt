/*
 * Opens WebViewFragment screens in HomeActivity through Home and inspects their AMSWebView. The
 * first test checks the URL the inner WebView loaded, its settings, the file chooser hand-off and
 * back handling. The second checks the cache length and unit the fragment passes on. config()
 * reads AMSWebView's private "config" field by reflection, so it depends on that field's name and
 * on the field holding an AMSWebViewModel. Each cache case sets web_view_settings through
 * Home.settings and then opens a new fragment.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.login.WebViewFragment
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import com.appmysite.baselibrary.model.AMSWebViewModel
import com.appmysite.baselibrary.model.AMSWebViewModel.CacheDurationFormat
import com.appmysite.baselibrary.webview.AMSWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web view screen. */
@RunWith(RobolectricTestRunner::class)
class WebViewJobTest {
    @After
    fun stop() = Home.stop()

    /**
     * single() fails the test if the fragment holds no AMSWebView or more than one.
     */
    private fun webView(fragment: WebViewFragment) = Home.views(fragment.requireView()).filterIsInstance<AMSWebView>().single()

    private fun config(fragment: WebViewFragment) =
        AMSWebView::class.java.getDeclaredField("config").apply { isAccessible = true }.get(webView(fragment)) as AMSWebViewModel

    @Test
    fun websiteTabLoadsGoesBackAndPicksFiles() {
        Home.settings()
        val home = Home.start()
        Home.click(home.bottomBar, "Website")
        val tab = Home.top(home) as WebViewFragment
        val main = webView(tab).webViewMain
        assertEquals("https://zaltedor.example", shadowOf(main).lastLoadedUrl)
        assertTrue(main.settings.userAgentString.endsWith(" APICodeVersion/1"))
        assertTrue(main.settings.builtInZoomControls)

        // file picker: the media permission is asked for, the chooser started, its result handed to the page
        var picked: Array<Uri>? = null
        // Calls the chrome client directly, as a page's file input would. The callback keeps the
        // Uri array the fragment hands back.
        shadowOf(main).webChromeClient!!.onShowFileChooser(main, ValueCallback { picked = it }, null)
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        val chooser = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // Delivers the chooser result with one content Uri, as a picker app would. Idling then
        // lets the fragment pass it to the callback.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        AppTest.idle()
        assertEquals(listOf(Uri.parse("content://files/1")), picked?.toList())

        // a stacked page: back pops it; back on the tab goes to the first tab
        val terms = Home.open(home, WebViewFragment().apply { arguments = Bundle().apply { putString("url", "https://zaltedor.example/terms") } })
        terms.handleBackPressed()
        AppTest.idle()
        // The === check confirms that back reveals the same tab instance, not a recreated one.
        assertTrue(Home.top(home) === tab)
        tab.handleBackPressed()
        AppTest.idle()
        // Back on a tab that has nothing stacked over it switches the bottom bar to index 0.
        assertEquals(0, home.selectedIndex)
    }

    /** Cache length (days parsed through a float, text gives 0), cache unit, and the http:// prefix of bare addresses. */
    @Test
    fun cacheDaysFormatAndUrlPrefix() {
        val home = Home.start()
        fun open(url: String, change: SettingsResponse.WebViewSettings.() -> Unit): WebViewFragment {
            Home.settings { web_view_settings.change() }
            return Home.open(home, WebViewFragment().apply { arguments = Bundle().apply { putString("url", url) } })
        }
        // Each case maps days text, unit text and the expected value. "2.5" goes through a float
        // and truncates to 2. "many" does not parse and gives 0, while "months" still maps to
        // MONTH. The unknown unit "fortnights" falls back to DAYS, while its number 3 is kept.
        val cases = listOf(
            Triple("2.5", "hours", 2 to CacheDurationFormat.HOURS),
            Triple("7", "weeks", 7 to CacheDurationFormat.WEEKS),
            Triple("many", "months", 0 to CacheDurationFormat.MONTH),
            Triple("3", "fortnights", 3 to CacheDurationFormat.DAYS),
        )
        for ((days, format, expected) in cases) {
            val fragment = open("https://zaltedor.example") { number_of_days_to_cache = days; number_of_days_to_cache_format = format }
            assertEquals(expected, config(fragment).let { it.numberOfDaysCache to it.cacheDurationFormat })
        }
        assertEquals("http://zaltedor.example/help", shadowOf(webView(open("zaltedor.example/help") {}).webViewMain).lastLoadedUrl)
    }
}
