package billing

import android.util.Log
import app.zaltedor.android.MainApplication
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import iap.PremiumAccessHelper
import io.sentry.android.core.SentryLogcatAdapter

private const val TAG = "BillingClient"

/**
 * Callback for purchase acknowledgement responses.
 *
 * In mode 0: Called after acknowledging a new purchase.
 *   Logs the result and forwards the purchase to the purchase callback.
 * In mode 1: Called after acknowledging a purchase during purchase sync.
 *   Saves the purchase transaction.
 *
 * @param mode Discriminator: 0 = new purchase, 1 = purchase sync
 * @param purchase The purchase being acknowledged
 * @param application Application context for accessing callbacks
 */
class AcknowledgeListener(private val mode: Int, private val purchase: Purchase, private val application: MainApplication) : AcknowledgePurchaseResponseListener {

    /**
     * Response callback from acknowledgement request.
     *
     * @param billingResult Result of the acknowledgement operation
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        when (mode) {
            0 -> {
                // The outcome is only logged; the callback gets the purchase even if
                // acknowledgement failed, so the UI never stays waiting.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Success to acknowledge purchase: ${billingResult.responseCode}")
                } else {
                    SentryLogcatAdapter.e(TAG, "Failed to acknowledge purchase: ${billingResult.debugMessage}")
                }
                application.purchaseCallback?.onPurchaseCompleted(purchase)
            }

            else -> {
                // During sync the transaction is saved whatever the acknowledgement result; only
                // success is logged.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Acknowledged purchase during sync: ${purchase.products}")
                }
                PremiumAccessHelper.savePurchaseTransaction(application, purchase)
            }
        }
    }
}
