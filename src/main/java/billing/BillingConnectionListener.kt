package billing

import android.util.Log
import app.zaltedor.android.MainApplication
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import io.sentry.android.core.SentryLogcatAdapter

private const val TAG = "BillingClient"

/**
 * Handles Google Play Billing connection lifecycle events.
 *
 * Syncs purchases once the connection is set up and, in the initial
 * listener, reconnects when the service disconnects.
 */
class BillingConnectionListener(private val application: MainApplication, private val mode: Int) : BillingClientStateListener {

    /**
     * Only the initial listener reconnects, and it does so once with a mode 1 listener; mode 1
     * ignores later disconnects, so a second drop is not retried here.
     */
    override fun onBillingServiceDisconnected() {
        when (mode) {
            0 -> {
                val billingClient = application.billingClient
                billingClient.startConnection(BillingConnectionListener(application, 1))
            }
            else -> {}
        }
    }

    /**
     * Callback for BillingClient setup completion.
     *
     * In mode 0 (Initial setup):
     * - Logs success or error
     * - Syncs existing purchases on successful setup
     *
     * In mode 1 (Reconnection):
     * - Logs and syncs purchases on successful reconnection
     *
     * @param billingResult Result of the setup attempt with response code
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (mode) {
            0 -> {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "BillingClient setup finished successfully.")
                    // Purchases are synced only once setup succeeds, since queries before then
                    // would fail.
                    MainApplication.syncPurchases(application)
                } else {
                    SentryLogcatAdapter.e(TAG, "Error during BillingClient setup: ${billingResult.debugMessage}")
                }
            }

            else -> {
                // A failed reconnection is neither logged nor retried.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Reconnected successfully.")
                    MainApplication.syncPurchases(application)
                }
            }
        }
    }
}
