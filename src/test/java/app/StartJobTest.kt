/*
 * Starts MainActivity through LoginTestKit.launch and checks where the splash leads in three
 * states. The states are: signed in with bookmark changes queued, signed out, and offline with
 * settings already cached. Setup runs before launch and goes straight through the Retrofit
 * ApiInterface and APIData. It writes login data, the isLoggedIn flag and the bookmark queue into
 * the same shared preferences the app reads. The signed-in case reads the server's bookmarks
 * afterwards to prove the queue was sent. The offline case stops the Backend and clears the active
 * network, so only cached copies are available.
 */
package app

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import app.login.CmsPostFragment
import app.login.LoginFragment
import app.zaltedor.android.ui.activities.HomeActivity
import app.zaltedor.android.MainActivity
import app.zaltedor.android.R
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher activity's splash screen up to the next screen. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

    @After
    fun stop() = Backend.stop()

    private fun start() = LoginTestKit.launch()

    /** A signed-in user goes past the onboarding to HomeActivity, and the launcher finishes. */
    private fun homeStarted(activity: MainActivity) =
        activity.isFinishing && shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name

    @Test
    fun signedInStartLoadsSettingsSendsQueuedBookmarksAndGoesHome() {
        AppTest.backend()
        val api = RemoteDataSource().buildApi(ApiInterface::class.java)
        val login = runBlocking {
            // A login_type of 0 takes the password branch of Backend.login, since only "1" means a
            // Google sign-in.
            api.login(Backend.masterToken(), hashMapOf("email_address" to "reader@zaltedor.example", "password" to "reader-pass-1", "login_type" to 0))
        }
        // The Gson copy of the reply is stored as the app's login data. isLoggedIn must be set
        // separately.
        APIData.getInstance().setLoginData(context, com.google.gson.Gson().toJson(login))
        prefs.edit().putBoolean("isLoggedIn", true).apply()
        // queued while offline: bookmark 103, un-bookmark 102 (bookmarked on the server)
        APIData.getInstance().saveBookmarkList(hashMapOf("103" to true, "102" to false), context)

        val activity = start()
        assertTrue(AppTest.waitFor { homeStarted(activity) && APIData.getInstance().getBookmarkList(context).isEmpty() })

        // API.amsMasterToken must match the token that Backend.start published through the
        // app.master.token system property.
        assertEquals(Backend.masterToken(), API.amsMasterToken)
        assertEquals("42", APIData.getInstance().getSettingsData(context)?.app_id?.toString())
        assertTrue(prefs.getString("settingsData", "0")!!.contains("privacy_policy_object"))
        assertEquals("en", prefs.getString(API.DEFAULT_LANG, null))
        assertTrue(AppTest.waitFor { prefs.getString("user_profile_data", "").orEmpty().contains("Rhea Reader") })
        val bookmarked = runBlocking { api.getPosts("bookmarks", "Bearer ${login.access_token}", Backend.masterToken(), emptyMap()) }
        // The server now holds only 103. This shows that both the queued add and the queued remove
        // reached it.
        assertEquals(listOf("103"), bookmarked.map { it.id })
    }

    /** Signed out: the login screen covers the splash, and closing it opens HomeActivity on its first tab. */
    @Test
    fun signedOutStartOpensLoginAndCloseGoesHome() {
        AppTest.backend()
        val activity = start()
        assertTrue(AppTest.waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment })
        // The splash progress bar is hidden once the login screen has replaced it.
        assertEquals(View.GONE, activity.progressbar.visibility)
        val login = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as LoginFragment
        assertEquals("http://127.0.0.1/media/7/42/login/bg.png", login.loginValue?.backgroundImage)
        // Tapping the ✕ button closes the login screen without signing in.
        LoginTestKit.tap(login.requireView(), "✕")
        val home = LoginTestKit.homeStartedBy(activity)
        val tab = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CmsPostFragment
        // The first tab is a CmsPostFragment whose PAGE_ID is "about".
        assertEquals("about", tab.requireArguments().getString(API.PAGE_ID))
    }

    /** Offline with cached settings: the cache is used, the queue kept, and the splash still moves on. */
    @Test
    fun offlineStartUsesCachedSettingsAndKeepsQueue() {
        AppTest.backend()
        // Fetches the settings while the Backend still runs and stores them as the cached
        // settingsData. The server is stopped afterwards.
        val cached = runBlocking { RemoteDataSource().buildApi(ApiInterface::class.java).getSettings(Backend.masterToken()) }
        prefs.edit().putString("settingsData", com.google.gson.Gson().toJson(cached)).putBoolean("isLoggedIn", true).apply()
        APIData.getInstance().saveBookmarkList(hashMapOf("103" to true), context)
        Backend.stop()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // A null active network makes the device look offline to anything that checks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = start()
        assertTrue(AppTest.waitFor { homeStarted(activity) })
        assertEquals(cached.app_id, APIData.getInstance().getSettingsData(context)?.app_id)
        // The queued bookmark is still present and unchanged, because nothing could be sent.
        assertEquals(mapOf("103" to true), APIData.getInstance().getBookmarkList(context))
    }
}
