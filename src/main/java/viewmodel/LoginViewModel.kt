/*
 * Runs the login screens' requests in viewModelScope, whose Main dispatcher lets every result be
 * set through value directly. Most calls pass their Resource to deliver. It unwraps a success into
 * that call's LiveData and sends a failure to one of two shared error LiveData. The three
 * password-reset calls post the whole Resource instead, so their failures never reach the shared
 * error LiveData. setToken is the only method that sets authorization.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.models.login.LoginData
import app.zaltedor.android.network.models.login.VerifyForgotPasswordOTPData
import app.zaltedor.android.network.response.ErrorBody
import com.google.gson.Gson
import kotlinx.coroutines.launch
import prefs.PrefsHelper
import repository.LoginRepository

/**
 * Login screens' calls. Successes go to the LiveData named per call; a failure with a server
 * body goes to [errorResponse], any other failure to [failureResponse].
 */
class LoginViewModel(val repository: LoginRepository) : ViewModel() {
    /**
     * Fed by both getLoginProviders and resendOTP, so an observer cannot tell which of the two
     * calls produced a value.
     */
    val otpResponse = MutableLiveData<Any>()
    /**
     * Fed by loginWithMapValues, verifyOTP and registerUser.
     */
    val loginResponse = MutableLiveData<LoginData>()
    val errorResponse = MutableLiveData<ErrorBody>()
    val failureResponse = MutableLiveData<ErrorBody>()
    /** Type, target and title of CMS content to open (LoginFragment.openCmsContent). */
    val contentResponse = MutableLiveData<Triple<String?, String?, String?>>()
    /**
     * Unlike the fields above, these three carry Success and Failure alike, so their observers
     * must check the Resource type themselves.
     */
    val forgotPasswordResponse = MutableLiveData<Resource<Any>>()
    val verifyForgotPasswordResponse = MutableLiveData<Resource<VerifyForgotPasswordOTPData>>()
    val resetPasswordResponse = MutableLiveData<Resource<Any>>()
    /**
     * Stays empty until setToken runs.
     */
    var authorization = ""

    fun getLoginProviders(email: String, masterToken: String) = viewModelScope.launch {
        deliver(repository.getLoginProviders(email, masterToken), otpResponse)
    }

    fun loginWithMapValues(values: HashMap<String?, Any?>, masterToken: String) = viewModelScope.launch {
        deliver(repository.login(masterToken, values), loginResponse)
    }

    fun resendOTP(email: String, masterToken: String) = viewModelScope.launch {
        deliver(repository.sendOTP(email, masterToken), otpResponse)
    }

    fun verifyOTP(email: String, otp: String, masterToken: String) = viewModelScope.launch {
        deliver(repository.verifyOTP(email, otp, masterToken), loginResponse)
    }

    fun registerUser(email: String, password: String, masterToken: String) = viewModelScope.launch {
        deliver(repository.registerUser(email, password, masterToken), loginResponse)
    }

    /** Keeps the signed-in user's authorization header and stores their profile. */
    fun setToken(authorization: String, masterToken: String) = viewModelScope.launch {
        // Stored before the profile request, so the header is kept even when that request fails.
        this@LoginViewModel.authorization = authorization
        val profile = repository.getProfile(authorization, masterToken)
        // A failed profile request leaves preferences untouched and posts nothing to any LiveData.
        if (profile is Resource.Success) {
            PrefsHelper.put(Gson().toJson(profile.value), "user_profile_data", MainApplication.appContext)
        }
    }

    fun forgotPassword(email: String, masterToken: String) = viewModelScope.launch {
        forgotPasswordResponse.value = repository.forgotPassword(email, masterToken)
    }

    fun verifyForgotPasswordOTP(email: String, otp: String, masterToken: String) = viewModelScope.launch {
        verifyForgotPasswordResponse.value = repository.verifyForgotPasswordOTP(email, otp, masterToken)
    }

    fun resetPassword(resetToken: String, password: String, masterToken: String) = viewModelScope.launch {
        resetPasswordResponse.value = repository.resetPassword(resetToken, password, masterToken)
    }

    /**
     * The shared T makes the compiler pair each result with a matching target; for example, a
     * Resource<LoginData> can only go to a LiveData of LoginData such as loginResponse.
     */
    private fun <T> deliver(result: Resource<T>, target: MutableLiveData<T>) {
        if (result is Resource.Success) {
            target.value = result.value
            return
        }
        // Any result that is not a Success is taken to be a Failure.
        val failure = result as Resource.Failure
        val body = failure.errorBody
        // A server error body takes precedence; without one, isNetworkError chooses between the
        // two fixed messages.
        if (body != null) errorResponse.value = body
        else failureResponse.value = ErrorBody(message = if (failure.isNetworkError) "Request timed out" else "Something went wrong")
    }
}
