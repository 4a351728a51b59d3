/*
 * Reports connectivity by reading the capabilities of the active network.
 */
package app.zaltedor.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Tells whether the device has a connection. */
class NetworkManager(private val context: Context) {
    fun isNetworkAvailable(): Boolean {
        // Returns false if the connectivity service is unavailable.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // Returns false when there is no active network.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // Checks the internet capability only; it does not check that the connection was
        // validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
