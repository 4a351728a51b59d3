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
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?

    constructor(
        activity: Activity,
        billingClient: BillingClient,
        productId: String?,
        request: LogAction,
        callback: MessageAction
    ) {
        first = activity
        second = billingClient
        third = productId
        fourth = request
        fifth = callback
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The setup result is handled on the main looper with all five stored arguments.
        Handler(Looper.getMainLooper()).post(
            BillingSetupRunnable(billingResult, first as Activity, second as BillingClient, third as String?, fourth as LogAction, fifth as MessageAction))
    }

    override fun onBillingServiceDisconnected() {
        // On disconnect only the callback is forwarded, also on the main looper.
        Handler(Looper.getMainLooper()).post(ViewPostRunnable(fifth as MessageAction, 28))
    }

}
