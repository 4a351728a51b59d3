package logging

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import config.ApiEnvironment

/** The app's log helper, plus the few app-wide flags and the network check its callers read. */
object AppLogger {
    /**
     * Tag of the one-argument and Throwable overloads; the two-argument overload logs under the
     * caller's tag instead.
     */
    const val tag = "AppLogger"

    /** Language value picked last in a selection list. */
    var selectedValue = ""

    /** True while a multisite app is selected. */
    var multisiteActive = false

    /**
     * Lets Java callers write AppLogger.log(...) without going through INSTANCE.
     */
    @JvmStatic
    fun log(message: String) {
        Log.d(tag, message)
    }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(error: Throwable) {
        // A Throwable with no message is logged by its toString, so the line still carries text.
        Log.e(tag, error.message ?: error.toString(), error)
    }

    /** Points the API at the backend of [environment]. */
    fun setEnvironment(environment: String) = ApiEnvironment.configure(environment)

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service and no active network both read as offline.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
