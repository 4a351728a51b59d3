package iap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/** Main-thread result of reconnecting billing for a purchase: launches it, or reports that billing is unavailable. */
class BillingSetupRunnable(
    private val billingResult: BillingResult,
    private val activity: Activity,
    private val billingClient: BillingClient,
    private val productId: String?,
    private val onLaunched: () -> Unit,
    private val onFailed: (String) -> Unit
) : Runnable {
    /**
     * Posted to the main thread because launching a purchase flow shows billing UI over the
     * activity.
     */
    override fun run() {
        // Needs both a connected client and a product id; a null or empty id fails the same way a
        // failed setup does.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !productId.isNullOrEmpty()) {
            PremiumAccessHelper.launchPurchaseFlow(activity, billingClient, productId, onLaunched, onFailed)
        } else {
            onFailed("Billing not available")
        }
    }
}
