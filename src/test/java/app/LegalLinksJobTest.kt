package app

import app.LoginTestKit.tap
import app.LoginTestKit.texts
import app.login.CmsPostFragment
import app.login.WebViewFragment
import app.zaltedor.android.R
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login screen's privacy policy and terms links, opened as the settings say. */
@RunWith(RobolectricTestRunner::class)
class LegalLinksJobTest {
    /**
     * LoginTestKit.open starts the backend, so it is stopped after every test, even a failing one.
     */
    @After
    fun stop() = Backend.stop()

    /** Settings: privacy policy is CMS page "privacy", terms are CMS post 101. */
    @Test
    fun linksOpenCmsPageAndPost() {
        val (activity, login) = LoginTestKit.open()
        // Passes only once the top fragment is a CmsPostFragment whose shown texts include [text].
        // The second call therefore needs the terms screen on top.
        fun shows(text: String) = AppTest.waitFor {
            (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? CmsPostFragment)
                ?.view?.let { view -> texts(view).any { text in it } } == true
        }
        tap(login.requireView(), "Privacy policy")
        assertTrue(shows("We keep only your email and bookmarks."))
        tap(login.requireView(), "Terms & conditions")
        assertTrue(shows("Be kind in the comments."))
    }

    /** A web_view (or untyped) link opens the URL in the web view; a link without a value is not offered. */
    @Test
    fun webViewLinkAndMissingLink() {
        val (activity, login) = LoginTestKit.open({
            it.general1.privacy_policy_object.type = "web_view"
            it.general1.privacy_policy_object.value = "https://zaltedor.example/privacy"
            // A null value is expected to hide the terms link.
            it.general1.terms_and_conditions_object.value = null
        })
        assertFalse("Terms & conditions" in texts(login.requireView()))
        tap(login.requireView(), "Privacy policy")
        val web = AppTest.waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WebViewFragment }
        assertTrue(web)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WebViewFragment
        // Idle once more so the web view has loaded its URL before lastLoadedUrl is read.
        AppTest.idle()
        assertEquals("https://zaltedor.example/privacy", shadowOf(fragment.getBinding().customWebview.webViewMain).lastLoadedUrl)
    }
}
