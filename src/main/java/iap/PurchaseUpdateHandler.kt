package iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.login.PurchaseLoader
import app.purchase.DispatchRunnable
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * The screen's purchase listener while its premium check is open. A bought product does not unlock
 * anything by itself: once the transaction is saved to the backend, the purchase screen closes and
 * the access check runs again, so only the backend's entitlement (or Play without a login system)
 * lets [onAccessGranted] run.
 */
class PurchaseUpdateHandler(
    private val fixedProductId: Any?,
    private val pendingHolder: PurchaseCallbackHolder,
    private val context: Context,
    private val featureId: String,
    private val settings: SettingsResponse?,
    private val holder: PurchaseCallbackHolder,
    private val fragment: Fragment,
    private val activity: FragmentActivity,
    private val navigator: AlertHandler,
    private val onAccessGranted: () -> Unit
) : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled or failed purchase ends the flow without an alert.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            PremiumAccessHelper.finishPurchaseFlow()
            return
        }
        // Only the product this screen asked for (PurchaseLauncher put it in pendingHolder) counts.
        val wanted = pendingHolder.element as? String ?: return
        // Pending purchases and purchases of other products in the same update are skipped.
        val purchase = purchases?.firstOrNull {
            it.products.contains(wanted) && it.purchaseState == Purchase.PurchaseState.PURCHASED
        } ?: return
        val loaderRef = PurchaseCallbackHolder()
        // The loader stays up until the save answer arrives, because the step below hides or
        // dispatches it.
        loaderRef.element = PurchaseLoader(activity).also { it.show() }
        val recheck = {
            (holder.element as? Fragment)?.let {
                // Removes the purchase screen only if it is still attached;
                // commitAllowingStateLoss lets this run after the activity saved its state.
                if (it.isAdded) it.parentFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
            holder.element = null
            PremiumAccessHelper.checkAccess(fragment, featureId, settings, fixedProductId, onAccessGranted = onAccessGranted)
        }
        // A save the backend refused ends like a failed purchase: the loader closes, the error shows, nothing unlocks.
        val afterSave = { saved: Boolean ->
            Handler(Looper.getMainLooper()).post(
                if (saved) DispatchRunnable(loaderRef, fragment, activity, recheck, 5)
                else Runnable {
                    (loaderRef.element as PurchaseLoader).hide()
                    MessageAction(navigator, 9).invoke("Your purchase could not be saved. Please try again later or restore purchases.")
                }
            )
            Unit
        }
        // With the login system on, access waits for the backend save; without it, Play is the
        // source and the recheck runs at once.
        if (PremiumAccessHelper.isLoginSystemEnabled(settings)) {
            PremiumAccessHelper.whenTransactionSaved(purchase.purchaseToken, afterSave)
        } else {
            afterSave(true)
        }
    }
}
