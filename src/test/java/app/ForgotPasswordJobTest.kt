/*
 * Robolectric tests of the forgot-password flow, entered from the login screen that LoginTestKit
 * opens. openForgot walks through the email step and the password step to reach
 * ForgotPasswordFragment. Each test then reads the OTP the backend issued with
 * Backend.lastResetOtp, so no code is hard-wired. After a successful verify, the reset step
 * appears as a LogoutFragment. @After stops only the backend.
 */
package app

import android.view.View
import app.LoginTestKit.tap
import app.LoginTestKit.texts
import app.LoginTestKit.type
import app.login.ForgotPasswordFragment
import app.login.LoginFragment
import app.login.LogoutFragment
import app.zaltedor.android.R
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Forgot password from the login screen: send OTP, verify OTP, reset with the reset token. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordJobTest {
    private val email = "reader@zaltedor.example"

    @After
    fun stop() = Backend.stop()

    /**
     * The fragment currently shown in the activity's fragment container.
     */
    private fun HomeActivity.top() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** Login screen -> password step -> "Forgot password?" -> the forgot-password screen for [email]. */
    private fun openForgot(): Pair<HomeActivity, ForgotPasswordFragment> {
        val (activity, login) = LoginTestKit.open()
        type(login.requireView(), "Email", email)
        tap(login.requireView(), "Continue")
        // The result of this wait is not asserted; the link is looked up by the tap that follows.
        AppTest.waitFor { "Forgot password?" in texts(login.requireView()) }
        tap(login.requireView(), "Forgot password?")
        assertTrue(AppTest.waitFor { activity.top() is ForgotPasswordFragment })
        return activity to activity.top() as ForgotPasswordFragment
    }

    private fun sendOtp(root: View) {
        tap(root, "Send OTP")
        // "Verify" appearing shows that the OTP was sent and the verify step is on screen.
        assertTrue(AppTest.waitFor { "Verify" in texts(root) })
    }

    @Test
    fun resetPasswordWithOtp() {
        val (activity, forgot) = openForgot()
        val root = forgot.requireView()
        sendOtp(root)
        type(root, "OTP", Backend.lastResetOtp(email))
        tap(root, "Verify")
        assertTrue(AppTest.waitFor { activity.top() is LogoutFragment })
        val reset = activity.top()!!.requireView()
        type(reset, "New password", "fresh-pass-22")
        tap(reset, "Save")
        // A successful save returns to the login screen.
        assertTrue(AppTest.waitFor { activity.top() is LoginFragment })
        val api = RemoteDataSource().buildApi(ApiInterface::class.java)
        // Logs in straight through the API with the new password, to prove the backend stored it.
        val login = runBlocking { api.login(Backend.masterToken(), hashMapOf("email_address" to email, "password" to "fresh-pass-22", "login_type" to 0)) }
        assertEquals("1", login.users_id)
    }

    /** Unknown email: toast with the backend's message; wrong OTP: inline error; short new password: error text. */
    @Test
    fun forgotPasswordErrors() {
        val (activity, forgot) = openForgot()
        val root = forgot.requireView()
        type(root, "Email", "nobody@zaltedor.example")
        tap(root, "Send OTP")
        // The toast shows the backend's own message for the unknown email.
        assertTrue(AppTest.waitFor { ShadowToast.getTextOfLatestToast() == "No account exists for nobody@zaltedor.example." })

        type(root, "Email", email)
        sendOtp(root)
        // Picks a code that cannot match: "000000", or "111111" when "000000" happens to be the
        // issued code.
        type(root, "OTP", "000000".takeIf { it != Backend.lastResetOtp(email) } ?: "111111")
        tap(root, "Verify")
        assertTrue(AppTest.waitFor { "The code you entered is incorrect." in texts(root) })

        type(root, "OTP", Backend.lastResetOtp(email))
        tap(root, "Verify")
        assertTrue(AppTest.waitFor { activity.top() is LogoutFragment })
        val reset = activity.top()!!.requireView()
        type(reset, "New password", "short")
        tap(reset, "Save")
        // The eight-character minimum is reported as error text on the reset screen, not as a
        // toast.
        assertTrue(AppTest.waitFor { "The password must be at least 8 characters." in texts(reset) })
    }

    /** A failed request without an error message: a general error, inline for verify and as a toast for send. */
    @Test
    fun failureWithoutMessage() {
        val (_, forgot) = openForgot()
        val root = forgot.requireView()
        sendOtp(root)
        // With the backend gone, requests fail without an error body, so the screen falls back to
        // its general message.
        Backend.stop()
        type(root, "OTP", "123456")
        tap(root, "Verify")
        assertTrue(AppTest.waitFor { "Something went wrong" in texts(root) })
        tap(root, "Send OTP")
        assertTrue(AppTest.waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong" })
    }
}
