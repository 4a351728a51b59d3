package app.zaltedor.android.network.models.login

/** Sign-in reply; also kept as JSON under "login_data" by APIData. */
class LoginData(
    var status: Int? = null,
    var message: String? = null,
    var users_id: String? = null,
    var access_token: String? = null,
    var token_type: String? = null
)

/** Reply of user/login-providers: whether the email is registered and how it may sign in. */
class LoginProvidersData(
    var status: Int? = null,
    var message: String? = null,
    var is_registered: Boolean? = null,
    var providers: List<String>? = null
)

/**
 * A user's profile; any key missing from the JSON stays null.
 */
class ProfileData(var users_id: String? = null, var email_address: String? = null, var name: String? = null)

/**
 * reset_token stays null when the reply carries none.
 */
class VerifyForgotPasswordOTPData(var status: Int? = null, var reset_token: String? = null)
