package common

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import iap.RecordTransactionAction

/**
 * Product-details answers, chosen by [kind]. Kind 11: the subscription lookup of a transaction being
 * recorded; the transaction is recorded with the title and price when found, without them otherwise.
 */
class ResponseCallback(private val kind: Int, private val target: Any, private val productId: String?) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
        // Throws ClassCastException unless target is a RecordTransactionAction.
        val action = target as RecordTransactionAction
        // A non-OK response code (0 is OK) or an empty list gives null details, so the transaction
        // is recorded without title or price.
        val details = productDetailsList.firstOrNull().takeIf { billingResult.responseCode == 0 }
        // Only the first offer's first pricing phase is read; a null anywhere in the chain leaves
        // the price null.
        val price = details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        // The product type is "subs" only when details were found.
        action.invoke(details?.name, price, if (details != null) "subs" else null)
    }
}
