package iap

import android.content.Context
import app.zaltedor.android.network.APIData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Reads the user's Play purchases: acknowledges them, saves them to the backend (login system on) and counts them. */
object IapSyncer {

    /**
     * Every Play answer is compared with this code; anything else counts as failure.
     */
    private const val OK = BillingClient.BillingResponseCode.OK

    /** Sync without a login system: Play stays the source of truth, purchases are only acknowledged. */
    suspend fun syncLocal(context: Context, billingClient: BillingClient): Int = queryPurchases(context, billingClient)

    /** Number of bought one-time products; each is acknowledged and, with a login system, saved to the backend. */
    suspend fun queryPurchases(context: Context, billingClient: BillingClient): Int {
        // Without a connection, nothing is acknowledged or saved and the count is 0.
        if (!connect(billingClient)) return 0
        // Pending purchases are skipped: they are neither acknowledged, saved nor counted until
        // Play reports them as purchased.
        val owned = query(billingClient).filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val saveToBackend = PremiumAccessHelper.isLoginSystemEnabled(APIData.getInstance().getSettingsData(context))
        for (purchase in owned) {
            // Play refunds purchases that stay unacknowledged, so each one is acknowledged here;
            // the result is not checked and the purchase still counts.
            if (!purchase.isAcknowledged) acknowledge(billingClient, purchase)
            // Purchases that were already acknowledged are saved again on every sync.
            if (saveToBackend) PremiumAccessHelper.savePurchaseTransaction(context, purchase)
        }
        return owned.size
    }

    /** True when Play reports [productId] as bought. */
    suspend fun checkPurchase(productId: String, billingClient: BillingClient): Boolean =
        connect(billingClient) && query(billingClient).any {
            // Only one-time products are queried, so a subscription id never matches.
            it.products.contains(productId) && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

    /** Connects when needed; false when no store answers (as in runs without Play) within 10 s. */
    private suspend fun connect(client: BillingClient): Boolean = client.isReady || withTimeoutOrNull(10_000) {
        // Resumes at most once; a setup answer that arrives after the timeout or cancellation is
        // dropped through isActive.
        suspendCancellableCoroutine<Boolean> { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (cont.isActive) cont.resume(billingResult.responseCode == OK)
                }

                // A later disconnect is not handled here; the next call reconnects when isReady is
                // false.
                override fun onBillingServiceDisconnected() {}
            })
        }
    } == true

    private suspend fun query(client: BillingClient): List<Purchase> = suspendCancellableCoroutine { cont ->
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        // A failed query reads as no purchases, so callers cannot tell a failure from an empty
        // list.
        client.queryPurchasesAsync(params) { result, purchases ->
            if (cont.isActive) cont.resume(if (result.responseCode == OK) purchases else emptyList())
        }
    }

    private suspend fun acknowledge(client: BillingClient, purchase: Purchase): Boolean = suspendCancellableCoroutine { cont ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { if (cont.isActive) cont.resume(it.responseCode == OK) }
    }
}
