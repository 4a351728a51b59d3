/*
 * Listens for the billing client's connection result and hands each outcome to the main thread
 * through a Handler on the main Looper. When setup finishes, it posts a BillingSetupRunnable
 * carrying the result, the stored activity, client and product id, and both callbacks. On
 * disconnect, only onFailed is posted, wrapped in a ViewPostRunnable with kind 28. Fields are set
 * once in the constructor.
 */
package app.purchase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import iap.MessageAction
import iap.LogAction
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import common.ViewPostRunnable
import iap.BillingSetupRunnable

/**
 * Billing connection listener for a purchase that found the client not ready; it holds the
 * billing setup arguments.
 */
class BillingSetupFactory : BillingClientStateListener {
    private val activity: Activity
    private val billingClient: BillingClient
    /**
     * Nullable, and passed on unchanged to BillingSetupRunnable.
     */
    private val productId: String?
    private val onLaunched: LogAction
    private val onFailed: MessageAction

    constructor(
        activity: Activity,
        billingClient: BillingClient,
        productId: String?,
        onLaunched: LogAction,
        onFailed: MessageAction
    ) {
        this.activity = activity
        this.billingClient = billingClient
        this.productId = productId
        this.onLaunched = onLaunched
        this.onFailed = onFailed
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Handler(Looper.getMainLooper()).post(
            BillingSetupRunnable(billingResult, activity, billingClient, productId, onLaunched, onFailed))
    }

    override fun onBillingServiceDisconnected() {
        Handler(Looper.getMainLooper()).post(ViewPostRunnable(onFailed, 28))
    }

}
