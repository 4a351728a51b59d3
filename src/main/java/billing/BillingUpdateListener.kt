/*
 * Handles purchase results from Google Play Billing and the answer to a purchase query, with the
 * application's billingClient and nullable purchaseCallback as shared state. For a new purchase in
 * the PURCHASED state, an unacknowledged purchase is sent for acknowledgement with
 * AcknowledgeListener mode 0, which reports completion once the response arrives. An already
 * acknowledged purchase is reported at once. For a purchase query, the purchases list is either
 * handed over to IapSyncer on a background coroutine or walked here, acknowledging with mode 1 or
 * saving directly, depending on the login-system setting.
 */
package billing

import android.util.Log
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.APIData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.appmysite.baselibrary.utils.CommonUtils
import iap.IapSyncer
import iap.PremiumAccessHelper
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "BillingClient"
/**
 * A second log tag so premium-access messages can be filtered apart from general billing messages,
 * which share TAG with the other billing listeners.
 */
private const val PREMIUM_TAG = "PremiumAccessHelper"

/**
 * Handles purchase updates and purchase query results from the Google Play Billing library.
 *
 * This listener processes purchase results, handles acknowledgement logic
 * and syncs the user's purchases.
 */
class BillingUpdateListener(private val application: MainApplication) : PurchasesUpdatedListener, PurchasesResponseListener {

    /**
     * Callback for purchase updates from Google Play Billing.
     * Acknowledges completed purchases and notifies the purchase callback.
     *
     * @param billingResult Result of the purchase operation
     * @param purchases List of purchase details (can be null)
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        // Four outcomes: OK walks the purchases, USER_CANCELED and any unlisted code end the flow,
        // and BILLING_UNAVAILABLE only clears the loading state.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result can carry a null or empty list; the safe call means nothing happens
                // for the UI when no purchaseCallback is registered.
                if (purchases.isNullOrEmpty()) {
                    Log.d(TAG, "PurchasesUpdatedListener OK with empty list; treating as flow end for UI")
                    application.purchaseCallback?.onPurchaseEnded()
                } else {
                    for (purchase in purchases) {
                        val purchaseState = purchase.purchaseState

                        when (purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                Log.d(TAG, "Purchase completed: Products=${purchase.products}, State=PURCHASED")

                                // An unacknowledged purchase gets its onPurchaseCompleted from
                                // AcknowledgeListener mode 0, which calls it whether
                                // acknowledgement succeeds or fails. The else branch reports
                                // acknowledged ones directly, so each purchased item is reported
                                // by exactly one of the two paths.
                                if (!purchase.isAcknowledged) {
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                    application.billingClient.acknowledgePurchase(
                                        acknowledgePurchaseParams,
                                        AcknowledgeListener(0, purchase, application)
                                    )
                                } else {
                                    application.purchaseCallback?.onPurchaseCompleted(purchase)
                                }

                                // Runs for every PURCHASED item, acknowledged or not, without
                                // waiting for the acknowledgement response started above.
                                PremiumAccessHelper.savePurchaseTransaction(application, purchase)
                            }

                            Purchase.PurchaseState.PENDING -> {
                                Log.d(TAG, "Purchase pending approval: Products=${purchase.products}, State=PENDING")

                                // A pending purchase is neither reported as completed nor saved.
                                // Only the purchase button's loading state is cleared, and only
                                // when a callback is registered.
                                if (application.purchaseCallback != null) {
                                    Log.d(PREMIUM_TAG, "Purchase pending — clearing purchase button loading")
                                    PremiumAccessHelper.runOnMainThread()
                                }
                            }

                            // With several purchases in the list, onPurchaseEnded can be called
                            // once per item in this state.
                            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                SentryLogcatAdapter.w(TAG, "Purchase in unknown state: Products=${purchase.products}, State=UNSPECIFIED_STATE")
                                application.purchaseCallback?.onPurchaseEnded()
                            }
                        }
                    }
                }
            }

            // Cancellation ends the flow without any log entry.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                application.purchaseCallback?.onPurchaseEnded()
            }

            // Unlike the other failure codes, this path does not call onPurchaseEnded. With no
            // registered callback, nothing is logged either.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                if (application.purchaseCallback != null) {
                    SentryLogcatAdapter.e(PREMIUM_TAG, "Billing failed")
                    CommonUtils.showLogsError("[IAP Feature] Billing failed")
                    PremiumAccessHelper.runOnMainThread()
                }
            }

            else -> {
                // The flow is ended before the error is logged, so the UI is released even if
                // logging throws.
                application.purchaseCallback?.onPurchaseEnded()
                SentryLogcatAdapter.e("PurchasesUpdatedListener", "Error: $debugMessage")
            }
        }
    }

    /**
     * Callback for purchase query responses.
     * Syncs the purchases locally when the login system is off; otherwise
     * acknowledges unacknowledged completed purchases and saves acknowledged ones.
     *
     * @param result Result of the purchase query
     * @param purchases List of the queried purchases
     */
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        // A failed query is only logged; no retry is started from here.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Syncing purchases to backend. Found ${purchases.size} purchases")

            // When the login system is off, the purchases list passed in is not used here;
            // IapSyncer.syncLocal receives the billingClient and does its own work.
            if (!PremiumAccessHelper.isLoginSystemEnabled(APIData.Companion.getInstance().getSettingsData(application))) {
                // A new scope per call, tied to no lifecycle. The catch keeps a sync failure from
                // reaching the thread's uncaught-exception handler.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        IapSyncer.syncLocal(application, application.billingClient)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e(TAG, "Local IAP sync failed", e)
                    }
                }
            } else {
                for (purchase in purchases) {
                    // Pending and unspecified purchases are skipped during the query sync.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "Found completed purchase: ${purchase.products}, Acknowledged: ${purchase.isAcknowledged}")

                        // AcknowledgeListener mode 1 saves the transaction after the response,
                        // successful or not, so each completed purchase is saved once by one path.
                        // Unlike onPurchasesUpdated, no UI callback is made here.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            application.billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams,
                                AcknowledgeListener(1, purchase, application)
                            )
                        } else {
                            PremiumAccessHelper.savePurchaseTransaction(application, purchase)
                        }
                    }
                }
            }
        } else {
            SentryLogcatAdapter.e(TAG, "Failed to query purchases for sync: ${result.debugMessage}")
        }
    }
}
