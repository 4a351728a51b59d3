/*
 * Runs the LoginFragment sign-in flows against the Backend server. Each flow types into fields and
 * taps buttons, both found by their text through LoginTestKit. Success is judged by the isLoggedIn
 * flag in the shared preferences and by the users_id that APIData stores. Failure is judged by
 * inline error texts or by the last BottomSheetCommonFragment shown. Every flow starts at the
 * email step, where Continue leads to the password, OTP or register step, and the test waits for
 * that step's texts before going on.
 */
package app

import android.content.Context
import app.LoginTestKit.tap
import app.LoginTestKit.texts
import app.LoginTestKit.type
import app.login.CmsPostFragment
import app.login.LoginFragment
import app.zaltedor.android.R
import app.zaltedor.android.network.APIData
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Email and password sign-in with its checks and error popups, OTP sign-in, registration. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    @After
    fun stop() = Backend.stop()

    /**
     * A missing key reads as false, so a fresh install counts as signed out.
     */
    private fun HomeActivity.signedIn() =
        getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false)

    /**
     * Returns the most recently added bottom sheet, or null when none is shown.
     */
    private fun HomeActivity.popup(): BottomSheetCommonFragment? =
        supportFragmentManager.fragments.filterIsInstance<BottomSheetCommonFragment>().lastOrNull()

    /** From the launcher: the login screen over the splash; signing in goes to HomeActivity. */
    @Test
    fun passwordSignIn() {
        AppTest.backend()
        val start = LoginTestKit.launch()
        assertTrue(AppTest.waitFor { start.supportFragmentManager.fragments.any { it is LoginFragment && it.isResumed } })
        val root = start.supportFragmentManager.fragments.first { it is LoginFragment }.requireView()
        type(root, "Email", "reader@zaltedor.example")
        tap(root, "Continue")
        // A registered email moves to the password step, which is recognised by its "Forgot
        // password?" link text.
        assertTrue(AppTest.waitFor { "Forgot password?" in texts(root) })
        type(root, "Password", "reader-pass-1")
        tap(root, "Continue")
        val activity = LoginTestKit.homeStartedBy(start)
        assertTrue(activity.signedIn())
        // The stored login data carries the users_id that Backend.loginData returned together with
        // the access token.
        assertEquals("1", APIData.getInstance().getLoginData(activity)?.users_id)
        assertTrue(activity.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("user_profile_data", "")!!.contains("Rhea Reader"))
    }

    /** The checks before a request (email format, password length) and the backend's error popup. */
    @Test
    fun signInChecksAndErrorPopup() {
        val (activity, login) = LoginTestKit.open()
        val root = login.requireView()
        type(root, "Email", "reader@zaltedor")
        tap(root, "Continue")
        // This address has no dot after the @, so the app's own format check rejects it and shows
        // inline text.
        assertTrue("Please enter a valid email" in texts(root))

        type(root, "Email", "reader@zaltedor.example")
        tap(root, "Continue")
        AppTest.waitFor { "Forgot password?" in texts(root) }
        type(root, "Password", "short")
        tap(root, "Continue")
        assertTrue("Password must be at least 8 characters" in texts(root))
        // Idling gives any popup time to appear, so the null check shows that the short password
        // was rejected locally.
        AppTest.idle()
        assertEquals(null, activity.popup())

        type(root, "Password", "wrong-password")
        tap(root, "Continue")
        assertTrue(AppTest.waitFor { activity.popup()?.view != null })
        val popup = texts(activity.popup()!!.requireView())
        // Backend.login replies 422 with this title and message, and the popup shows both.
        // popup.toString() becomes the assertion's failure message.
        assertTrue(popup.toString(), "Incorrect password" in popup && "The password you entered is incorrect." in popup)
        assertFalse(activity.signedIn())
    }

    /** Signing in on a login screen opened inside HomeActivity returns to the screen below it. */
    @Test
    fun otpSignIn() {
        val (activity, login) = LoginTestKit.open { returnToHome = false }
        val root = login.requireView()
        tap(root, "Sign in with OTP")
        type(root, "Email", "reader@zaltedor.example")
        tap(root, "Continue")
        assertTrue(AppTest.waitFor { "Resend OTP" in texts(root) })
        // Backend.lastOtp returns the code that otp/send stored for this email. checkOtp removes
        // it once it is used, so the code works for one sign-in only.
        type(root, "OTP", Backend.lastOtp("reader@zaltedor.example"))
        tap(root, "Continue")
        assertTrue(AppTest.waitFor { activity.signedIn() && !login.isAdded })
        assertEquals("1", APIData.getInstance().getLoginData(activity)?.users_id)
        // After the login screen is removed, the fragment container shows the CmsPostFragment that
        // lay below it.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CmsPostFragment)
    }

    @Test
    fun registration() {
        val (activity, login) = LoginTestKit.open()
        val root = login.requireView()
        type(root, "Email", "newcomer@zaltedor.example")
        tap(root, "Continue")
        // An email with no account leads to the Register option instead of the password step.
        assertTrue(AppTest.waitFor { "Register" in texts(root) })
        tap(root, "Register")
        type(root, "Password", "newcomer-pass")
        type(root, "Repeat new password", "newcomer-pass")
        tap(root, "Continue")
        assertTrue(AppTest.waitFor { activity.signedIn() })
        // Backend.register gives a new user the id "users count + 1". An id of "2" therefore means
        // the loaded data held one user.
        assertEquals("2", APIData.getInstance().getLoginData(activity)?.users_id)
    }
}
