/*
 * Runs one of two deferred actions, each a Function0 built with untyped fields. In the purchase
 * path the product id is written into a shared ref. The BillingClient comes from MainApplication,
 * and the purchase starts either through PremiumAccessHelper.launchPurchaseFlow when the client is
 * ready, or through a BillingSetupFactory connection listener that carries the same callbacks.
 * Every failure reports through a MessageAction around the alert handler. In the other path, a
 * pending runnable is removed from a handler before SplashFragment receives the settings response,
 * so the two start-up routes do not both proceed.
 */
package iap

import android.os.Handler
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.login.SplashFragment
import com.android.billingclient.api.BillingClient
import com.appmysite.baselibrary.utils.CommonUtils
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.jvm.internal.Ref
import app.purchase.BillingSetupFactory

// kind 0 starts a purchase flow, any other kind continues start-up once fonts are loaded.
class PurchaseLauncher(
    private val productId: Any?,
    private val state: Any?,
    private val activity: Any?,
    private val callback: Any?,
    private val kind: Int
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> {
                val productIdStr = productId as String
                val stateLocal = state as Ref.ObjectRef<Any?>
                val activityLocal = activity as FragmentActivity
                val alertHandler = callback as AlertHandler

                Log.d("PremiumAccessHelper", "Initiating purchase flow for: $productIdStr")

                PremiumAccessHelper.isAndroidIapEnabled = false
                // The shared ref is written before validation, so even an empty id is recorded as
                // the pending product.
                stateLocal.element = productIdStr

                val errorCallback = MessageAction(alertHandler, 9)
                val readyCallback = LogAction(7)

                if (productIdStr.isEmpty()) {
                    SentryLogcatAdapter.e("PremiumAccessHelper", "Invalid product ID: empty")
                    errorCallback.invoke("Invalid product ID")
                } else {
                    // The as? cast yields null when the application is not a MainApplication. That
                    // case ends in the same "Billing not available" error as a missing client.
                    val application = activityLocal.applicationContext as? MainApplication
                    val billingClient: BillingClient? = application?.getBillingClient()
                    if (billingClient == null) {
                        SentryLogcatAdapter.e("PremiumAccessHelper", "BillingClient not initialized")
                        errorCallback.invoke("Billing not available")
                    } else if (!billingClient.isReady) {
                        SentryLogcatAdapter.e("PremiumAccessHelper", "BillingClient not ready, attempting to reconnect...")
                        // A disconnected client reconnects first. BillingSetupFactory gets the
                        // same product id and callbacks, so its success or failure reports the
                        // same way as a direct launch.
                        billingClient.startConnection(BillingSetupFactory(activityLocal, billingClient, productIdStr, readyCallback, errorCallback))
                    } else {
                        PremiumAccessHelper.launchPurchaseFlow(activityLocal, billingClient, productIdStr, readyCallback, errorCallback)
                    }
                }
            }

            else -> {
                val settingsResponse = callback as SettingsResponse
                val fragment = activity as SplashFragment
                val mainHandler = productId as Handler
                val runnable = state as Runnable
                // removeCallbacks only stops a post that has not run yet. If the runnable has
                // already run, it is not undone, and handleSettingsResponse still runs below.
                mainHandler.removeCallbacks(runnable)

                CommonUtils.showLogs("[DynamicFontManager] ✅ Font loading completed - proceeding with app initialization")

                fragment.handleSettingsResponse(settingsResponse)
            }
        }
    }
}
