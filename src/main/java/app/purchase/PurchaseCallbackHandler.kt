/*
 * Answers two billing callbacks, and the meaning of its three untyped constructor values depends
 * on which callback fires. For a purchases query, it posts a PurchaseQueryResult to the main
 * thread with owner and _handler cast to strings, the purchase list, and target cast to a
 * function. For product details, owner is a RecordTransactionAction. A successful, non-empty
 * result reports the first product as "inapp". Any other result asks target, cast to a
 * BillingClient, for the same id as a "subs" product, and a ResponseCallback receives that answer.
 */
package app.purchase

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import common.ResponseCallback
import iap.RecordTransactionAction

class PurchaseCallbackHandler(private val owner: Any?, private val _handler: Any?, private val target: Any?) : ProductDetailsResponseListener, PurchasesResponseListener {

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        Handler(Looper.getMainLooper()).post(
            PurchaseQueryResult(result, owner as String?, _handler as String?, purchases, target as Function1<*, *>))
    }

    override fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>) {
        val action = owner as RecordTransactionAction
        // Response code 0 is the billing library's OK. An OK response with an empty list still
        // takes the subscription path.
        if (result.responseCode == 0 && !productDetailsList.isEmpty()) {
            val productDetails = productDetailsList.first()
            val productTitle = productDetails.name
            val offer = productDetails.oneTimePurchaseOfferDetails
            // This is null for products without a one-time offer, so the price can be logged and
            // passed on as null.
            val productPrice = offer?.formattedPrice
            Log.d("PremiumAccessHelper", "Found product as INAPP: title=$productTitle, price=$productPrice")
            action.invoke(productTitle, productPrice, "inapp")
        } else {
            // Throws if _handler is null, because the cast is to a non-null String.
            val productId = _handler as String
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("subs")
                .build()
            val paramsList = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            (target as BillingClient).queryProductDetailsAsync(paramsList, ResponseCallback(11, action, productId))
        }
    }

}
