/*
 * Checks how SafeApiCall turns a thrown exception into a Resource.Failure for three kinds of
 * exception. The first is a 401 sent back by the Backend server. The second is an HttpException
 * built here with a chosen error body. The third is an IOException that has no HTTP status. The
 * login test reads the shared preferences and SessionManager.logoutEvent before and after each
 * call. It idles the main looper first, so work posted there has run before anything is compared.
 */
package app

import android.content.Context
import android.os.Looper
import app.base.SafeApiCall
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.network.Resource
import backend.Backend
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import utils.SessionManager
import java.net.SocketTimeoutException

/** SafeApiCall: how failed calls become Resource.Failure, and a 401 ending the stored login. */
@RunWith(RobolectricTestRunner::class)
class SafeApiCallTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

    @After
    fun stop() = Backend.stop()

    /**
     * Runs the suspend call to completion on the test thread. The cast makes the test fail with a
     * ClassCastException whenever SafeApiCall returns anything other than a Failure.
     */
    private fun failure(call: suspend () -> Any) = runBlocking { SafeApiCall(call) } as Resource.Failure

    /**
     * The return type is Nothing because the function always throws. Response.error keeps both the
     * status code and the JSON body, so SafeApiCall gets an HttpException that carries exactly
     * this status and body.
     */
    private fun http(code: Int, json: String): Nothing =
        throw HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.get("application/json"), json)))

    @Test
    fun unauthorizedReplyEndsStoredLogin() {
        AppTest.backend()
        val api = RemoteDataSource().buildApi(ApiInterface::class.java)
        prefs.edit().putBoolean("isLoggedIn", true).putString("login_data", "{}").putString("user_profile_data", "{}")
            .putString("settingsData", "{}").apply()
        val before = SessionManager.logoutEvent.value
        // Backend.user() finds no session for the token "expired" and replies 401 with its
        // session-expired message. The two assertions below check that this text reaches
        // Failure.message unchanged.
        val failed = failure { api.getProfile("Bearer expired", Backend.masterToken()) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(401, failed.errorCode)
        assertEquals("Your session has expired. Please sign in again.", failed.message)
        // The three login keys are gone while settingsData survives. Ending the session therefore
        // clears only the login state.
        assertFalse(prefs.contains("isLoggedIn") || prefs.contains("login_data") || prefs.contains("user_profile_data"))
        assertTrue(prefs.contains("settingsData"))
        val event = SessionManager.logoutEvent.value
        assertNotEquals(before, event)

        // a guest's 401 posts no logout
        failure { api.getProfile("Bearer expired", Backend.masterToken()) }
        shadowOf(Looper.getMainLooper()).idle()
        // The first 401 already removed isLoggedIn, so the same reply now leaves logoutEvent at
        // the value it had after the first call.
        assertEquals(event, SessionManager.logoutEvent.value)
    }

    @Test
    fun errorBodyMessageChoice() {
        // All three candidates are present here. errors[0].message wins over the top-level
        // message, and error stays readable through errorBody.
        val both = failure { http(422, """{"message":"top","error":"Bad","errors":[{"message":"first"}]}""") }
        assertEquals(422, both.errorCode)
        assertEquals("first", both.message)
        assertEquals("Bad", both.errorBody?.error)
        // An errors item that has no message falls back to the top-level message.
        assertEquals("top", failure { http(422, """{"message":"top","errors":[{}]}""") }.message)
        val none = failure { http(500, """{"error":"Oops"}""") }
        assertEquals(500, none.errorCode)
        // When there is no message anywhere, the result is an empty string, not null, and the
        // status code is still kept.
        assertEquals("", none.message)
        assertEquals("Oops", none.errorBody?.error)
        assertFalse(none.isNetworkError)
    }

    @Test
    fun timeoutIsTheOnlyNetworkError() {
        // Only SocketTimeoutException sets isNetworkError. Because it has no HTTP status,
        // errorCode is null.
        val timeout = failure { throw SocketTimeoutException("read timed out") }
        assertTrue(timeout.isNetworkError)
        assertEquals(null, timeout.errorCode)
        val other = failure { throw java.io.IOException("connection reset") }
        // Any other IOException is still a Failure, but it has no network flag and no parsed error
        // body.
        assertFalse(other.isNetworkError)
        assertEquals(null, other.errorBody)
    }
}
