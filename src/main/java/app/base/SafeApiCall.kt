/*
 * Runs a suspend call and returns its outcome as a Resource. An HTTP 401 also clears the stored
 * login and signals a logout.
 */
package app.base

import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.response.ErrorBody
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException
import utils.SessionManager
import retrofit2.HttpException
import prefs.PrefsHelper

/**
 * Wraps any suspend call so callers receive a Resource instead of an exception; every Throwable but
 * a cancellation, which is passed on, is turned into Success or Failure.
 */
suspend fun <T> SafeApiCall(function: suspend () -> T): Resource<T> {
    try {
        return Resource.Success(function())
    } catch (e: Throwable) {
        // Cancellation is rethrown so a cancelled coroutine stops rather than being reported as a
        // failed call.
        if (e is CancellationException) throw e
        e.printStackTrace()

        if (e is HttpException) {
            if (e.code() == 401) {
                val context = MainApplication.appContext
                // an unauthorized reply ends the stored login session
                if (PrefsHelper.isLoggedIn(context)) {
                    PrefsHelper.remove(context, "isLoggedIn")
                    PrefsHelper.remove(context, "login_data")
                    PrefsHelper.remove(context, "user_profile_data")
                    // postValue works from a background thread, and the current time makes each
                    // logout event a new value.
                    SessionManager.logoutEvent.postValue(System.currentTimeMillis())
                }

            }
            return try {
                val errorBody = Gson().fromJson(e.response()?.errorBody()?.charStream(), ErrorBody::class.java)
                try {
                    val message = errorBody.errors?.get(0)?.message

                    // The message is taken from the first entry of errors if that is non-empty,
                    // else from the top-level message if that is non-empty; otherwise the failure
                    // carries no message.
                    if(message.isNullOrEmpty()){
                        if(errorBody.message.isNotEmpty())
                              Resource.Failure(false, e.code(), errorBody ,errorBody.message)
                        else  Resource.Failure(false, e.code(), errorBody )

                    }else Resource.Failure(false, e.code(), errorBody,errorBody.errors?.get(0)?.message?:"")
                } catch (readError: Exception){
                    // If reading the parsed body throws, the failure keeps the status code and
                    // body but has no message.
                    Resource.Failure(false, e.code(), errorBody)
                }

            } catch (parseError: Exception) {
                SentryLogcatAdapter.e("----->",e.toString())
                Resource.Failure(false, null, null)
            }
        } else if (e is SocketTimeoutException) {
            // A timeout is the only case that returns Failure with the first argument set to true.
            return Resource.Failure(true, null, null)
        }else {
            SentryLogcatAdapter.e("------->",e.toString())
            return Resource.Failure(false, null, null)
        }
    }
}
