package app.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.models.login.LoginData
import com.google.gson.Gson

/** Login session state shared through the activity: actions waiting on login and session events. */
class SessionStore : ViewModel() {
    /** Run once the login screen closes (LoginFragment.runPendingAction). */
    var pendingAction: (() -> Unit)? = null
    /** Run when a login opened by the premium gate is dismissed. */
    var loginDismissAction: (() -> Unit)? = null
    /** False once a login was opened outside the app-launch flow. */
    var launchFlow = true
    val otpModeEnabled = MutableLiveData<Boolean>()
    val sessionResponse = MutableLiveData<LoginData>()
    val sessionData = MutableLiveData<LoginData>()
    val sessionError = MutableLiveData<String>()
    /** True while the home screen should reload after a session change. */
    val refreshEvent = MutableLiveData<Boolean>()

    fun markNonLaunchFlow() {
        launchFlow = false
    }

    /** Session ended elsewhere (401 or logout): drops waiting actions and asks home to reload. */
    fun refresh() {
        clear()
        // postValue works off the main thread; observers get true on a later main-loop pass.
        refreshEvent.postValue(true)
    }

    /**
     * Unlike refresh, logout sends no refreshEvent.
     */
    fun onLogout() = clear()

    fun clear() {
        pendingAction = null
        loginDismissAction = null
        // Undoes markNonLaunchFlow.
        launchFlow = true
    }

    /** Stores [data] as the signed-in session, as LoginFragment.onLoginSuccess does. */
    fun persistTokens(data: LoginData) {
        // MainApplication.onCreate must already have set appContext, or this read throws.
        val context = MainApplication.appContext
        // isLoggedIn is written before the login data; both use apply, so the disk writes happen
        // asynchronously.
        context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true).apply()
        APIData.getInstance().setLoginData(context, Gson().toJson(data))
    }
}
