/*
 * Receives the product details of a purchase, or null when the lookup found none. It builds the
 * backend transaction model from the purchase and those details, then posts it from an IO
 * coroutine without waiting for the result.
 */
package iap

import app.zaltedor.android.network.models.iap.IAPTransactionModel
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Gets the product details of a purchase (or null) and sends the transaction to iap/save-transaction. */
class TransactionDetailsCallback(
    private val purchase: Purchase,
    private val uuid: String,
    private val productId: String,
    private val postUrl: String,
    private val authHeader: String,
    private val masterToken: String?
) : (ProductDetails?) -> Unit {

    override fun invoke(details: ProductDetails?) {
        // The offer exists only for one-time products. With null details, or details for a
        // subscription, price and currency stay null.
        val offer = details?.oneTimePurchaseOfferDetails
        // Fields taken from the purchase are always filled, whether or not details arrived. Fields
        // taken from the details (product type, price, currency) are null without them, and
        // getProductType receives that null too.
        val model = IAPTransactionModel(
            platform = "android",
            device_type = "android",
            purchased_device = uuid,
            product_id = productId,
            purchase_token = purchase.purchaseToken,
            order_id = purchase.orderId,
            package_name = purchase.packageName,
            purchase_time = purchase.purchaseTime,
            is_auto_renewing = purchase.isAutoRenewing,
            purchase_state = purchase.signature,
            isAcknowledged = purchase.originalJson,
            obfuscated_account_id = purchase.accountIdentifiers?.obfuscatedAccountId,
            product_type = PremiumAccessHelper.getProductType(purchase, details?.productType),
            purchase_type = details?.productType,
            price = offer?.formattedPrice,
            currency = offer?.priceCurrencyCode
        )
        // This is a new scope with no owner, so the send outlives the caller. invoke returns right
        // away and learns nothing of the send's result.
        CoroutineScope(Dispatchers.IO).launch {
            PremiumAccessHelper.sendTransactionToBackend(postUrl, model, authHeader, masterToken)
        }
    }
}
