package app.zaltedor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import billing.BillingConnectionListener
import billing.BillingUpdateListener
import iap.PurchaseCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Application base: keeps the app context and the one Play Billing client. Purchase updates go
 * to BillingUpdateListener and then to the screen that registered [purchaseListener].
 */
open class MainApplication : Application() {

    /** Internal so that a test can put a fake client in its place. */
    internal lateinit var client: BillingClient

    val billingClient: BillingClient
        /**
         * The JvmName keeps this getter apart from getBillingClient() on the JVM; it throws until
         * onCreate builds the client, where getBillingClient returns null.
         */
        @JvmName("requireBillingClient") get() = client

    fun getBillingClient(): BillingClient? = if (::client.isInitialized) client else null

    var purchaseListener: PurchasesUpdatedListener? = null

    /** The running purchase flow, told when a purchase completes or the flow ends. */
    var purchaseCallback: PurchaseCallback? = null

    fun sharedPreferences(): SharedPreferences =
        getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        // Set before the billing setup, so anything reading appContext from here on finds it.
        appContext = this
        client = BillingClient.newBuilder(this)
            .setListener { result, purchases ->
                BillingUpdateListener(this).onPurchasesUpdated(result, purchases)
                // Every update reaches BillingUpdateListener first, then the registered screen
                // listener, if any.
                purchaseListener?.onPurchasesUpdated(result, purchases)
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // The connection is started once, when the application is created.
        client.startConnection(BillingConnectionListener(this, 0))
    }

    companion object {
        lateinit var appContext: Context

        /** Queries the user's one-time purchases; BillingUpdateListener syncs what comes back. */
        @JvmStatic
        fun syncPurchases(application: MainApplication) {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            // Needs onCreate to have built the client; otherwise billingClient throws.
            application.billingClient.queryPurchasesAsync(params, BillingUpdateListener(application))
        }
    }
}
