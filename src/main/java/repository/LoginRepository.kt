/*
 * Each call wraps the matching ApiInterface endpoint in SafeApiCall and passes the caller's master
 * token with the request data. The class keeps no state besides api and inherits the
 * shared-preference helpers of PrefsHelper.
 */
package repository

import app.base.SafeApiCall
import app.zaltedor.android.network.ApiInterface
import prefs.PrefsHelper

/** Sign-in, OTP, registration and forgot-password calls of the login screens. */
class LoginRepository(val api: ApiInterface) : PrefsHelper() {
    suspend fun getLoginProviders(email: String, masterToken: String) =
        SafeApiCall { api.getLoginProviders(email, masterToken) }

    /**
     * The values map goes to the API as given, nullable keys and values included, so the caller
     * decides which sign-in fields it holds.
     */
    suspend fun login(masterToken: String, values: HashMap<String?, Any?>) = SafeApiCall { api.login(masterToken, values) }

    suspend fun sendOTP(email: String, masterToken: String) = SafeApiCall { api.sendOTP(email, masterToken) }

    suspend fun verifyOTP(email: String, otp: String, masterToken: String) =
        SafeApiCall { api.verifyOTP(email, otp, masterToken) }

    suspend fun registerUser(email: String, password: String, masterToken: String) =
        SafeApiCall { api.registerUser(email, password, masterToken) }

    /**
     * Two credentials travel with this call: authorization carries the user's token, and
     * masterToken carries the app's.
     */
    suspend fun getProfile(authorization: String, masterToken: String) =
        SafeApiCall { api.getProfile(authorization, masterToken) }

    suspend fun forgotPassword(email: String, masterToken: String) = SafeApiCall { api.forgotPassword(email, masterToken) }

    suspend fun verifyForgotPasswordOTP(email: String, otp: String, masterToken: String) =
        SafeApiCall { api.verifyForgotPasswordOTP(email, otp, masterToken) }

    /**
     * Takes a reset token in place of an email; the caller must already hold it.
     */
    suspend fun resetPassword(resetToken: String, password: String, masterToken: String) =
        SafeApiCall { api.resetPassword(resetToken, password, masterToken) }
}
