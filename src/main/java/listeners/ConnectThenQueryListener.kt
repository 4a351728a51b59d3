/*
 * Serves as the state listener passed to startConnection. A successful setup hands an in-app
 * purchases query to PurchaseCallbackHandler, along with the product id, product type and
 * callback. A failed setup answers false on the main thread.
 */
package listeners

import android.os.Handler
import android.os.Looper
import app.purchase.PurchaseCallbackHandler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams

/** Connects billing, then asks Play whether [productId] is bought; a failed connection answers false. */
class ConnectThenQueryListener(
    private val billingClient: BillingClient,
    private val productType: String,
    private val productId: String,
    private val callback: (Boolean) -> Unit
) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The query always asks for in-app products. productType is only passed on to the
            // handler.
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            billingClient.queryPurchasesAsync(params, PurchaseCallbackHandler(productType, productId, callback))
        } else {
            // Posting to the main looper makes the false answer arrive on the main thread.
            Handler(Looper.getMainLooper()).post { callback(false) }
        }
    }

    override fun onBillingServiceDisconnected() {}
}
