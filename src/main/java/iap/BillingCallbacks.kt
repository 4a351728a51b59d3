/*
 * Bridges the Play Billing product-details callback to the main thread. Each response is copied
 * into an ArrayList, and the untyped constructor fields are cast to a product id string, an
 * Activity, a BillingClient, a LogAction and a MessageAction. The response is then posted as a
 * ProductDetailsResultTask. The kind only chooses the task mode: 0 maps to 0, and any other value
 * maps to 1. A field of the wrong type, or a null product id, throws ClassCastException or
 * NullPointerException inside the callback, before anything is posted.
 */
package iap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import java.io.Serializable

/**
 * Product-detail responses of a purchase query; the kind field picks the result task's mode.
 */
class BillingCallbacks(
    private val productId: Serializable?,
    private val activity: Any?,
    private val client: Any?,
    private val onLaunched: Any?,
    private val onFailed: Any?,
    private val kind: Int
) : ProductDetailsResponseListener {

    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
        // The list is copied so the posted task keeps its own list, independent of the one the
        // library passed in.
        val list = ArrayList(productDetailsList)
        when (kind) {
            0 -> {
                val target = productId as String
                val activityLocal = activity as Activity
                val billingClient = client as BillingClient
                // The post queues the task on the main thread, so it runs after this callback
                // returns, whatever thread delivered the response.
                Handler(Looper.getMainLooper()).post(
                    ProductDetailsResultTask(
                        billingResult,
                        list,
                        target,
                        activityLocal,
                        billingClient,
                        onLaunched as LogAction,
                        onFailed as MessageAction,
                        0
                    )
                )
            }

            else -> {
                val target = productId as String
                val activityLocal = activity as Activity
                val billingClient = client as BillingClient
                Handler(Looper.getMainLooper()).post(
                    ProductDetailsResultTask(
                        billingResult,
                        list,
                        target,
                        activityLocal,
                        billingClient,
                        onLaunched as LogAction,
                        onFailed as MessageAction,
                        1
                    )
                )
            }
        }
    }
}
