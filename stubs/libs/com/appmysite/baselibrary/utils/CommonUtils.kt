// Stand-in for the maker's base library com.appmysite.baselibrary.utils.CommonUtils (not served):
// logging through android.util.Log and a connectivity check.
package com.appmysite.baselibrary.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

object CommonUtils {
    private const val TAG = "AMS"

    fun showLogs(message: String) { Log.d(TAG, message) }

    fun showLogsError(message: String) { Log.e(TAG, message) }

    fun showException(e: Exception) { Log.e(TAG, e.message ?: e.toString(), e) }

    /** True when the system reports a connected network. */
    @Suppress("DEPRECATION")
    fun checkForInternet(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
            ?.activeNetworkInfo?.isConnected == true
}
