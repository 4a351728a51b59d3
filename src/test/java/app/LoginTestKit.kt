/*
 * Sets up the state that login tests start from and gives them small view helpers. open starts the
 * backend, fetches the real settings over the app's own API, edits and stores them, and only then
 * builds HomeActivity and loads LoginFragment. launch and homeStartedBy follow the app's normal
 * start from the launcher activity to HomeActivity. The view helpers walk a view tree and act on
 * the first visible match.
 */
package app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.login.LoginFragment
import app.zaltedor.android.MainActivity
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * For the sign-in, forgot-password and legal-link tests: the state the splash leaves (master token,
 * settings from the backend, [edit]ed first), then HomeActivity opening LoginFragment as the app does.
 */
object LoginTestKit {
    fun open(edit: (SettingsResponse) -> Unit = {}, setup: LoginFragment.() -> Unit = {}): Pair<HomeActivity, LoginFragment> {
        AppTest.backend()
        // The master token must be set before the settings call and the activity start, since both
        // depend on the app being authorised to the backend.
        API.amsMasterToken = Backend.masterToken()
        val settings = runBlocking { RemoteDataSource().buildApi(ApiInterface::class.java).getSettings(Backend.masterToken()) }
        // edit runs on the fetched object before it is stored, so the activity created next reads
        // the edited values.
        APIData.getInstance().setSettingsData(settings.also(edit))
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val login = LoginFragment().apply(setup)
        activity.loadFragment(login)
        // Waiting for the resumed state lets callers tap views right away.
        AppTest.waitFor { login.isResumed }
        return activity to login
    }

    /** The launcher activity, as the app is started. */
    fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Confirms the manifest's launcher entry is MainActivity before starting it from that same
        // intent.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Waits for [activity] to start HomeActivity, then starts it from that intent. */
    fun homeStartedBy(activity: Activity): HomeActivity {
        assertTrue(AppTest.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        // Unlike the peek above, nextStartedActivity removes the intent it returns.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { AppTest.idle() }
    }

    /**
     * Depth-first walk that puts each parent before its children and includes the root itself.
     */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Only TextViews that are shown count, including subclasses such as buttons and edit fields.
     */
    fun texts(root: View): List<String> =
        views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    fun type(root: View, hint: String, text: String) =
        (views(root).first { it is EditText && it.isShown && it.hint == hint } as EditText).setText(text)

    fun tap(root: View, text: String) {
        // first throws NoSuchElementException when no visible TextView matches the exact text,
        // which fails the test.
        views(root).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
    }
}
