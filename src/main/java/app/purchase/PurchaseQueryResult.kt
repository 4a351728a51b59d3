package app.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * The app's purchase-query result, run on the main looper: [onResult] gets true when the query
 * succeeded and holds a purchased [productId].
 */
class PurchaseQueryResult(
    private val result: BillingResult,
    private val productType: String?,
    private val productId: String?,
    private val purchases: List<Purchase>,
    private val onResult: Function1<*, *>
) : Runnable {
    override fun run() {
        // A non-OK response counts as not owned whatever purchases holds; pending purchases do not
        // count either.
        val owned = result.responseCode == BillingClient.BillingResponseCode.OK && purchases.any {
            it.products.contains(productId) && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        // onResult must take a Boolean; the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        (onResult as (Boolean) -> Any?).invoke(owned)
    }
}
