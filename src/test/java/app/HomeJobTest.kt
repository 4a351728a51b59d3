package app

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.login.Callback
import app.login.CmsPostFragment
import app.login.LoginFragment
import app.login.LoginFragment2
import app.login.MultisiteFragment
import app.login.PostFragment
import app.login.SettingsFragment
import app.login.WebViewFragment
import app.ui.listeners.HomeResultHandler
import app.zaltedor.android.R
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import app.base.SafeApiCall
import backend.Backend
import billing.BillingUpdateListener
import com.android.billingclient.api.BillingResult
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shared by the screen job tests: settings from the backend stand-in, HomeActivity, view lookups. */
object Home {
    /**
     * Robolectric's application for the running test. It is read on each access, not kept.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The app's preferences file. signIn sets isLoggedIn here, and the 401 case checks that it is
     * cleared.
     */
    fun prefs() = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

    /** The backend's settings after [change], stored as the app's settings. */
    fun settings(change: SettingsResponse.() -> Unit = {}): SettingsResponse {
        // The backend must be up before the settings request goes to it with the master token.
        AppTest.backend()
        val settings = runBlocking { RemoteDataSource().buildApi(ApiInterface::class.java).getSettings(Backend.masterToken()) }
        // Edits are applied after the fetch and before the settings are stored, so the stored
        // settings always carry them.
        settings.change()
        APIData.getInstance().setSettingsData(settings)
        API.amsMasterToken = Backend.masterToken() // as the splash screen leaves it
        return settings
    }

    /** Signs the reader in on the backend as the login screen does; returns the auth header. */
    fun signIn(): String {
        // The login reply is stored as JSON in APIData and isLoggedIn is set. The 401 case later
        // expects both to be gone.
        val login = runBlocking {
            RemoteDataSource().buildApi(ApiInterface::class.java).login(Backend.masterToken(),
                hashMapOf("email_address" to "reader@zaltedor.example", "password" to "reader-pass-1", "login_type" to 0))
        }
        APIData.getInstance().setLoginData(context, com.google.gson.Gson().toJson(login))
        prefs().edit().putBoolean("isLoggedIn", true).apply()
        return "Bearer ${login.access_token}"
    }

    /**
     * Every activity started through start(), kept so stop() can end them. Left running, they
     * would still observe app-wide events in the next test.
     */
    private val started = mutableListOf<ActivityController<HomeActivity>>()

    /**
     * setup() runs the activity up to resumed. Idling lets its posted work finish before the test
     * looks.
     */
    fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { started += it }.get().also { AppTest.idle() }

    /** Ends the test's activities (they observe app-wide events) and the backend. */
    fun stop() {
        // Each activity goes through pause, stop and destroy in lifecycle order. The list is then
        // emptied for the next test.
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        Backend.stop()
    }

    fun top(activity: FragmentActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** Stacks [fragment] in [activity] and lets it come up. */
    fun <F : Fragment> open(activity: HomeActivity, fragment: F): F = fragment.also { activity.addFragment(it); AppTest.idle() }

    /**
     * Depth first, each parent before its children, the root included.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only TextViews count, in layout order. The list assertions below depend on that order.
     */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * This is a substring match and returns the first hit in depth-first order, so a short label
     * also matches longer texts that contain it.
     */
    fun find(view: View, text: String): TextView? = when (view) {
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        is TextView -> view.takeIf { it.text.toString().contains(text) }
        else -> null
    }

    fun click(root: View, text: String) {
        // The failure message lists every text on screen.
        val view = find(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        view.performClick()
        AppTest.idle()
    }

    /**
     * Each call takes the next started intent off the queue.
     */
    fun nextStarted(activity: FragmentActivity): Intent? = shadowOf(activity).nextStartedActivity
}

/**
 * Home actions and results, notification click, custom menu click, logout on 401.
 * Runs in its own sandbox (the extra instrumented package makes one): a HomeActivity another test
 * class leaves running would otherwise take the app-wide logout event (SessionManager) first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["utils"])
class HomeJobTest {
    /**
     * Runs even when a test fails, so no activity or backend outlives it.
     */
    @After
    fun stop() = Home.stop()

    @Test
    fun tabsNotificationMenuAndLogoutOn401() {
        // Guest browsing is off, so the session ended at the end of this test must land on the
        // login screen.
        val settings = Home.settings { general1.login_settings.guest_browsing_allowed_bool = 0 }
        val auth = Home.signIn()
        val home = Home.start()
        // bottom bar from the settings; the settings tab opens the settings screen
        assertEquals(listOf("Home", "Website", "Settings"), Home.texts(home.bottomBar))
        Home.click(home.bottomBar, "Settings")
        assertTrue(Home.top(home) is SettingsFragment)

        // a notification pointing at a post opens it
        OneSignal.Notifications.click(click(JSONObject().put("item_type", "post").put("item_id", "102")))
        AppTest.idle()
        val post = Home.top(home) as CmsPostFragment
        assertEquals("102", post.requireArguments().getString(API.POST_ID))
        // The post loads from the backend asynchronously, so the test waits for its title.
        assertTrue(AppTest.waitFor { Home.find(post.requireView(), "Spring in the valley") != null })

        // ☰ on a tab's screen opens the side menu: the custom menus, chat and the post list
        Home.click(home.bottomBar, "Settings")
        Home.click(Home.top(home)!!.requireView(), "☰")
        assertEquals(listOf("Menu", "Blog", "Privacy policy", "Chat with us", "Posts"), Home.texts(Home.top(home)!!.requireView()))
        fun menu(entry: String) {
            Home.click(Home.top(home)!!.requireView(), "☰")
            Home.click(Home.top(home)!!.requireView(), entry)
        }
        // a CMS page and an in-app web view become the root screen, an external one opens the browser
        Home.click(Home.top(home)!!.requireView(), "Privacy policy")
        // The CMS page is found by PAGE_ID, which should match the menu entry's "privacy".
        assertEquals("privacy", Home.top(home)!!.requireArguments().getString(API.PAGE_ID))
        menu("Blog")
        assertTrue(Home.top(home) is WebViewFragment)
        // An empty back stack shows the web view replaced the root instead of being stacked on it.
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)
        // The returned settings object is edited directly, without being stored again.
        settings.custom_menus[0].open_in_external_browser = true
        menu("Blog")
        // This consumes the browser intent.
        assertEquals("https://zaltedor.example/blog", Home.nextStarted(home)!!.data.toString())
        menu("Posts")
        val posts = Home.top(home) as Callback
        // ☆ on a post, not bought: the purchase screen; once Play reports the purchase, post 103 is stored
        val play = FakeBillingClient().apply { details += Iap.product("zaltedor_bookmarks") }
        // The fake is set before the star tap, so the purchase flow runs against it.
        Iap.app.client = play
        assertTrue(AppTest.waitFor { Home.find(posts.requireView(), "Autumn trails") != null })
        // The star sits in the same row as the title, so the search starts at the title's parent.
        Home.click(Home.find(posts.requireView(), "Autumn trails")!!.parent as View, "☆")
        assertTrue(AppTest.waitFor { Home.top(home) is LoginFragment2 })
        Home.click(Home.top(home)!!.requireView(), "Buy")
        assertTrue(AppTest.waitFor { play.launched == 1 })
        val bought = mutableListOf(Iap.purchase("zaltedor_bookmarks", "star-1"))
        // Response code 0 is BillingResponseCode.OK. The same update goes to a new
        // BillingUpdateListener and to the app's current purchaseListener.
        BillingUpdateListener(Iap.app).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), bought)
        Iap.app.purchaseListener!!.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), bought)
        // The backend is polled until post 103 appears among the bookmarks.
        assertTrue(AppTest.waitFor {
            runBlocking { RemoteDataSource().buildApi(ApiInterface::class.java).getPosts("bookmarks", auth, Backend.masterToken(), emptyMap()) }.any { it.id == "103" }
        })
        // After the purchase, only "Autumn trails" (post 103) shows the filled star.
        assertEquals(listOf("Posts", "Autumn trails", "★", "Spring in the valley", "☆", "Terms of use", "☆"), Home.texts(posts.requireView()))
        // chat (home action 1, behind the guest check) opens the posts screen
        Home.click(home.bottomBar, "Settings")
        menu("Chat with us")
        assertTrue(Home.top(home) is PostFragment)

        // a 401 from the backend (an expired token) ends the session; guests may not browse, so login is shown
        val reply = runBlocking {
            // The stale token draws a 401. SafeApiCall returns a Failure, and the session end
            // shows up on the running activity.
            SafeApiCall { RemoteDataSource().buildApi(ApiInterface::class.java).getPosts("bookmarks", "Bearer stale", Backend.masterToken(), emptyMap()) }
        }
        assertTrue(reply is app.zaltedor.android.network.Resource.Failure)
        assertTrue(AppTest.waitFor { Home.top(home) is LoginFragment })
        assertFalse(Home.prefs().getBoolean("isLoggedIn", false))
        assertNull(Home.prefs().getString("login_data", null))
    }

    /** Results: a repeated logout id is handled once; refresh reloads the first tab only with nothing stacked. */
    @Test
    fun logoutIdsAndRefreshResults() {
        Home.settings { general1.login_settings.guest_browsing_allowed_bool = 0 }
        val home = Home.start()
        // nanoTime gives an id that no earlier delivery used, so this first one is not treated as
        // a repeat.
        val id = System.nanoTime()
        HomeResultHandler(home, 4).invoke(id)
        AppTest.idle()
        assertTrue(Home.top(home) is LoginFragment)
        // Taken after the first delivery. The repeat must not stack a second login screen.
        val stacked = home.supportFragmentManager.backStackEntryCount
        HomeResultHandler(home, 4).invoke(id)
        AppTest.idle()
        assertEquals(stacked, home.supportFragmentManager.backStackEntryCount)

        // refresh while a screen is stacked keeps it; with nothing stacked the first tab is shown again
        HomeResultHandler(home, 3).invoke(true)
        AppTest.idle()
        assertTrue(Home.top(home) is LoginFragment)
        // Moving to tab 2 makes the return to index 0 observable.
        home.selectTab(2)
        AppTest.idle()
        HomeResultHandler(home, 3).invoke(true)
        AppTest.idle()
        assertEquals(0, home.selectedIndex)
        // After the refresh is handled, the refresh flag reads false.
        assertFalse(home.sessionStoreLazy.value.refreshEvent.value!!)

        // language check results: the text for "not downloaded" / "downloaded" is shown
        HomeResultHandler(home, 6).invoke(false)
        assertEquals(home.getString(R.string.language_not_downloaded), ShadowToast.getTextOfLatestToast())
        HomeResultHandler(home, 6).invoke(true)
        assertEquals(home.getString(R.string.language_downloaded), ShadowToast.getTextOfLatestToast())
        // the all-apps button opens the store list
        home.allAps.performClick()
        AppTest.idle()
        assertTrue(Home.top(home) is MultisiteFragment)
    }

    /**
     * A minimal click event: only notification.additionalData is set.
     */
    private fun click(data: JSONObject) = object : INotificationClickEvent {
        override val notification = object : INotification {
            override val additionalData = data
        }
    }
}
