/*
 * Decides whether the user may open a premium feature and drives the Google Play purchases that
 * unlock it. Each checkAccess overload lets everything through when in-app purchases are off in
 * settings. Otherwise it maps the feature to a store product id and requires login when the login
 * system is on. It then asks the backend (logged in) or Play's owned purchases (no login system)
 * and hands the resulting AccessResult to a ResultDispatcher. Each check also installs a
 * PurchaseUpdateHandler as the application's purchase listener, so purchases made from that screen
 * come back to it. Purchases are posted to iap/save-transaction with a per-token time window
 * against double saves, and waiters learn the outcome through whenTransactionSaved.
 */
package iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.models.iap.IAPTransactionModel
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import config.ApiEnvironment
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object PremiumAccessHelper {

    private const val TAG = "PremiumAccessHelper"
    /**
     * Window in ms within which a second save of the same purchase token is skipped. For example,
     * a token saved at t=0 is skipped again at t=10 000 but sent again at t=16 000, because its
     * entry was pruned as older than the window.
     */
    private const val RECENT_PURCHASE_TTL_MS = 15_000L

    var weakActivity: WeakReference<Activity>? = null

    // Purchase state management
    @Volatile
    @JvmField
    var purchaseInProgress = false

    /**
     * Guards recentPurchaseTimes, which is a plain HashMap and is only read or changed inside
     * synchronized(LOCK).
     */
    @JvmField
    val LOCK = Any()
    /**
     * Maps a purchase token to the time in ms of its last save attempt; savePurchaseTransaction
     * drops entries older than RECENT_PURCHASE_TTL_MS on each call.
     */
    val recentPurchaseTimes = HashMap<String, Long>()

    /**
     * Login/signup module is enabled unless settings explicitly disable it
     */
    fun isLoginSystemEnabled(settings: SettingsResponse?): Boolean {
        // Only the value 1 disables login. A null settings object or any missing level yields
        // null, which is not 1, so login then counts as enabled.
        return settings?.general1?.login_settings?.disable_login_signup_module != 1
    }

    /**
     * Main access check entry point
     */
    fun checkAccess(
        fragment: Fragment,
        featureId: String,
        settings: SettingsResponse?,
        fixed_product_id: Any? = null,
        parent_module: Boolean = false,
        module_id: (() -> Unit)? = null,
        onAccessGranted: () -> Unit
    ) {
        // Needs the fragment to be attached, since requireContext and requireActivity throw
        // otherwise.
        val context = fragment.requireContext()
        val activity = fragment.requireActivity()

        // Holders shared by the purchase listener and the result dispatcher
        val holder = PurchaseCallbackHolder()
        val pendingHolder = PurchaseCallbackHolder()
        // The same navigator and holders go to both the purchase handler and the dispatcher, so
        // the two act on one shared state per check.
        val navigator = PurchaseScreenNavigator(null, fragment, parent_module, module_id)

        // ---------------------------------------------------------------------
        // IAP master kill-switch
        // ---------------------------------------------------------------------
        if (!isAndroidIapEnabled(settings)) {
            // Grants directly, without the dispatcher, and returns before any purchase listener is
            // installed, so nothing about purchases is wired up while IAP is off.
            Log.d(TAG, "IAP disabled, Android IAP off, or no iap_linkings — allowing access for module: $featureId")
            onAccessGranted()
            return
        }

        // ---------------------------------------------------------------------
        // Purchase updates are routed to this screen while its view exists
        // ---------------------------------------------------------------------
        val purchaseHandler = PurchaseUpdateHandler(
            fixed_product_id,
            pendingHolder,
            context,
            featureId,
            settings,
            holder,
            fragment,
            activity,
            navigator,
            onAccessGranted
        )
        // Only one listener is held by the application, so the most recent check to reach this
        // line receives purchase updates.
        val mainApplication = activity.application as? MainApplication
        if (mainApplication != null) {
            mainApplication.purchaseListener = purchaseHandler
        }
        // Uses the view's lifecycle, so a view must exist when checkAccess runs. Its ON_DESTROY
        // clears the application's listener, so no purchase update reaches a screen whose view is
        // gone.
        fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                mainApplication?.purchaseListener = null
            }
        })

        // ---------------------------------------------------------------------
        // Shared access resolver
        // ---------------------------------------------------------------------
        val resolver = ResultDispatcher(
            onAccessGranted = onAccessGranted,
            context = context,
            featureId = featureId,
            settings = settings,
            fixed_product_id = fixed_product_id,
            parent_module = parent_module,
            holder = holder,
            module_id = module_id,
            fragment = fragment,
            navigator = navigator,
            pendingHolder = pendingHolder,
            activity = activity
        )

        Log.d(TAG, "checkAccess called for module type: $featureId")

        // ---------------------------------------------------------------------
        // Product ID mapping (test mode or production)
        // ---------------------------------------------------------------------
        val productId = if (isIapTestModeEnabled(context)) {
            // In test mode one stored product id is used for every feature. When none is stored,
            // getIapTestProductId returns null and the elvis falls back to the settings mapping.
            getIapTestProductId(context)?.also {
                Log.d(TAG,"🧪 TEST MODE: Using test product ID $it for module type: $featureId")
            }
                ?: run {
                    Log.w(TAG,"🧪 TEST MODE enabled but no test product ID set. Falling back to ProductIdMapper.")
                    ProductIdMapper.getProductIdFromSettings(featureId, settings,fixed_product_id)
                }
        } else {
            ProductIdMapper.getProductIdFromSettings(featureId, settings,fixed_product_id)
        }

        // A null product id means the feature is not sold, so it is granted through the dispatcher
        // before login or billing are consulted.
        if (productId == null) {
            Log.d(TAG,"No product ID found for module type: $featureId. Treating as non-premium.")
            resolver.invoke(AccessAllowed(featureId, "Feature is not premium"))

            return
        }

        // Login state is a shared-preferences flag; a missing flag counts as logged out.
        val isLoggedIn = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .getBoolean("isLoggedIn", false)
        val loginSystemEnabled = isLoginSystemEnabled(settings)

        // ---------------------------------------------------------------------
        // Login-gated premium rule (prevent Play purchase before login)
        // ---------------------------------------------------------------------

        if (loginSystemEnabled && !isLoggedIn) {
            Log.d(
                TAG,
                "Login required before purchasing premium feature: $featureId"
            )
            // A premium feature with login enabled and no session stops here, before the billing
            // client is touched.
            resolver.invoke(LoginRequired(featureId))
            return
        }

        val iapApplication = context.applicationContext as? MainApplication
        val billingClient = iapApplication?.getBillingClient()

        // A missing billing client grants the feature here rather than locking it.
        if (billingClient == null) {
            SentryLogcatAdapter.e(TAG, "BillingClient not initialized. Treating as non-premium.")
            resolver.invoke(
                AccessAllowed(featureId, "BillingClient not initialized. Treating as non-premium.")
            )
            return
        }

        // ---------------------------------------------------------------------
        // Login system exists
        // ---------------------------------------------------------------------
        if (loginSystemEnabled) {
            if (isLoggedIn) {
                Log.d(TAG,"Login system exists and user is logged in. Checking backend first for: $featureId")

                // Folds the three backend outcomes into an access flag and the product id the
                // backend named. Both failure cases map to (false, null), which makes
                // handleBackendResult fall back to Play.
                val backendCallback: (BackendCheckResult) -> Unit =
                    { result ->
                        val (hasBackendAccess, backendProductId) = when (result) {
                            is BackendHasAccess -> true to result.productId
                            BackendNotFound -> false to null
                            BackendFailed -> false to null
                        }

                        handleBackendResult(
                            hasBackendAccess = hasBackendAccess,
                            backendProductId = backendProductId,
                            productId = productId,
                            featureId = featureId,
                            billingClient = billingClient,
                            onAccessGranted = resolver
                        )
                    }

                // ---------------------------------------------------------------------
                // Backend entitlement check
                // ---------------------------------------------------------------------
                Log.d(
                    TAG,
                    "Checking backend entitlement for logged-in user - Product: $productId, Feature: $featureId"
                )

                // Map the store product id to the backend iap_product_id
                val trimmedProductId = productId.trim()
                // Takes the first iap_linkings entry whose trimmed product_id equals the trimmed
                // store id. For example, store id " gold " matches a linking with product_id
                // "gold" and yields that linking's trimmed iap_product_id.
                val resolvedIapProductId = if (trimmedProductId.isNotEmpty() && settings != null) {
                    settings.billing?.subscription_add_ons?.iap?.iap_linkings
                        ?.firstOrNull { (it.product_id ?: "").trim() == trimmedProductId }
                        ?.iap_product_id
                        ?.trim()
                } else {
                    null
                }

                // A missing linking or a blank iap_product_id is treated as not found without any
                // network call, which still leads on to the Play ownership check.
                if (resolvedIapProductId.isNullOrBlank()) {
                    Log.d(TAG, "No iap_product_id mapping found for product_id=$productId")
                    backendCallback(BackendNotFound)
                    return
                }

                // The backend id travels as a Base64 path segment; NO_WRAP keeps the encoding free
                // of line breaks that would otherwise end up inside the URL.
                val encodedId = Base64.encodeToString(
                    resolvedIapProductId.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )

                val endpoint = "iap/check-product-purchase/" + encodedId

                // The environment is configured before BASE_URL is read, the same order used for
                // every backend URL in this object.
                ApiEnvironment.configure(API.AMS_ENVIRONMENT)
                val url = API.BASE_URL + endpoint
                // The header and master token are read on the calling thread; only the HTTP call
                // runs on the IO dispatcher.
                val authHeader = getAuthorizationHeader(context)
                val masterToken = APIData.getInstance().getMasterToken(context)
                // backendCallback, and through it the dispatcher or the Play fallback, is invoked
                // on the IO thread that made the request, not on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    performBackendCheck(
                        url = url,
                        authHeader = authHeader,
                        masterToken = masterToken,
                        callbackResolver = backendCallback
                    )
                }
            } else {
                // --------------------------------------------------
                // User NOT logged in → login required (NO PLAY CHECK)
                // --------------------------------------------------
                Log.d(
                    TAG,
                    "Login system exists but user is not logged in. Login needed: $featureId"
                )
                resolver.invoke(LoginRequired(featureId))
            }

        } else {
            // --------------------------------------------------
            // Login system disabled → Google Play is source of truth
            // --------------------------------------------------
            Log.d(
                TAG,
                "No login system. Checking Google Play directly for: $featureId"
            )

            // Without a login system, Play's owned in-app purchases are the only source of
            // entitlement; the purchase token passed back is not used here.
            checkProductOwnership(
                billingClient = billingClient,
                productId = productId,
                featureId = featureId
            ) { hasAccess, _ ->
                if (hasAccess) {
                    Log.d(
                        TAG,
                        "User already purchased in Google Play: $featureId"
                    )

                    resolver.invoke(AccessAllowed(featureId, "play"))

                } else {
                    Log.d(
                        TAG,
                        "No purchase found in Google Play. Premium locked: $featureId"
                    )

                    resolver.invoke(AccessNotAllowed(featureId, "play"))
                }
            }
        }

    }

    /**
     * Looks up an owned one-time purchase of the product in Google Play,
     * connecting the billing client first when needed
     */
    private fun checkProductOwnership(
        billingClient: BillingClient,
        productId: String,
        featureId: String,
        onResult: (hasAccess: Boolean, purchaseToken: String?) -> Unit
    ) {
        // Picks the first purchase that lists the product and is PURCHASED. A pending purchase or
        // any non-OK response counts as not owned.
        val purchasesListener = PurchasesResponseListener { billingResult, purchases ->
            val ownedPurchase = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.firstOrNull {
                    it.products.contains(productId) &&
                            it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
            } else {
                null
            }
            onResult(ownedPurchase != null, ownedPurchase?.purchaseToken)
        }

        // A ready client is queried at once. Otherwise the query waits for setup to finish, and a
        // failed setup reports no access instead of querying.
        if (billingClient.isReady) {
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build()
            // Only "inapp" purchases are queried, so a subscription under the same product id is
            // not found by this lookup.
            billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener)
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build()
                        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener)
                    } else {
                        onResult(false, null)
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Backend result handler
     */
    private fun handleBackendResult(
        hasBackendAccess: Boolean,
        backendProductId: String?,
        productId: String,
        featureId: String,
        billingClient: BillingClient,
        onAccessGranted: (AccessResult) -> Unit
    ) {
        // Access needs both an entitled backend answer and an exact, untrimmed match between the
        // product id it names and the store id. For example, backend "gold" with store "gold"
        // grants, while "gold " against "gold" does not.
        if (hasBackendAccess && backendProductId == productId) {
            Log.d(
                TAG,
                "USER HAS ACCESS - Premium content unlocked for: $featureId," +
                        " ProductId: $productId"
            )
            onAccessGranted(AccessAllowed(featureId, "backend"))
        } else {
            Log.d(
                TAG,
                "USER DOES NOT HAVE ACCESS - Showing purchase screen for: $featureId"
            )
            // Any other backend outcome, failures included, is checked against Play's owned
            // purchases, so a purchase the backend has not recorded still unlocks the feature.
            checkProductOwnership(billingClient, productId, featureId) { hasAccess, _ ->
                if (hasAccess) {
                    Log.d(TAG, "Recovered entitlement from Google Play for: $featureId")
                    onAccessGranted(AccessAllowed(featureId, "play"))
                } else {
                    onAccessGranted(AccessNotAllowed(featureId, "play"))
                }
            }
        }
    }

    /**
     * All three conditions must hold: the iap status is 1, its android status is 1, and at least
     * one linking exists. The later terms reach the fields directly because the first null-safe
     * comparison only succeeds when every level is non-null.
     */
    fun isAndroidIapEnabled(settings: SettingsResponse?): Boolean {
        return settings?.billing?.subscription_add_ons?.iap?.status == 1 &&
                settings.billing.subscription_add_ons.iap.data?.android?.status == 1 &&
                !settings.billing.subscription_add_ons.iap.iap_linkings.isNullOrEmpty()
    }


    /**
     * Test mode helpers
     */
    fun isIapTestModeEnabled(context: Context): Boolean {
        // Test mode is off when the preference is absent.
        return context.getSharedPreferences(
            "CMS_SHARED_PREFERENCES",
            Context.MODE_PRIVATE
        ).getBoolean("IAP_TEST_MODE_ENABLED", false)
    }

    fun getIapTestProductId(context: Context): String? {
        val productId = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .getString("IAP_TEST_PRODUCT_ID", "0").toString()
        // Both an empty string and the default "0" mean no test id, so callers fall back to the
        // settings mapping.
        return if (productId.isEmpty() || productId == "0") null else productId
    }

    /**
     * Query product and launch purchase
     */
    fun queryProductAndLaunch(
        activity: Activity,
        billingClient: BillingClient,
        productId: String,
        onLaunched: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        // Only one-time ("inapp") details are requested, and only the first entry returned is
        // launched.
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType("inapp")
                        .build()
                )
            )
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                // A non-OK code and an empty product list are handled alike: the client's debug
                // message is logged and passed to onFailed.
                SentryLogcatAdapter.e(TAG, "Failed to query product details: ${billingResult.debugMessage}")
                onFailed(billingResult.debugMessage)
                return@queryProductDetailsAsync
            }

            val productDetails = productDetailsList[0]
            launchPurchaseFlow(activity, billingClient, productDetails, onLaunched, onFailed)
        }
    }

    /**
     * Launch purchase flow
     */
    @JvmStatic
    fun launchPurchaseFlow(
        activity: Activity,
        billingClient: BillingClient,
        productDetails: ProductDetails,
        onLaunched: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        // Check if purchase already in progress
        if (purchaseInProgress) {
           runOnMainThread()
            // While a flow is marked in progress, the call returns without calling either
            // onLaunched or onFailed.
            return
        }

        try {
            // For an in-app product subscriptionOfferDetails is null, so offerToken stays null and
            // only oneTimePurchaseOfferDetails can make the product purchasable.
            val offerDetails = productDetails.subscriptionOfferDetails?.firstOrNull()
            val offerToken = offerDetails?.offerToken

            // Works even when offerDetails is null
            if (productDetails.oneTimePurchaseOfferDetails == null && offerToken == null) {
                SentryLogcatAdapter.e(TAG, "No purchase offer available for product: ${productDetails.productId}")
                onFailed("Purchase option not available")
                return
            }

            // Build ProductDetailsParams
            val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)

            // Subscription offers need their offer token
            if (offerToken != null) {
                productDetailsParamsBuilder.setOfferToken(offerToken)
            }

            val productDetailsParams = productDetailsParamsBuilder.build()

            val externalId = UUID.randomUUID().toString()

            // Build billing flow params
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .setObfuscatedProfileId(externalId)
                .build()

            // Launch billing flow
            val billingResult = billingClient.launchBillingFlow(activity, flowParams)

            // OK means Play's purchase screen was shown. The outcome of the purchase itself
            // arrives later through the billing client's purchase updates, not through these
            // callbacks.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase flow initiated successfully")
                onLaunched()
            } else {
                SentryLogcatAdapter.e(TAG, "Failed to launch billing flow: ${billingResult.debugMessage}")
                onFailed(billingResult.debugMessage)
            }

        } catch (e: Exception) {
            // Any exception from building the params or launching is turned into onFailed instead
            // of propagating to the caller.
            SentryLogcatAdapter.e(TAG, "Exception launching billing flow", e)
            onFailed(e.message ?: "Unknown error")
        }

    }

    /**
     * Helper function to determine product type from purchase
     */
    @JvmStatic
    fun getProductType(purchase: Purchase, productType: String?): String {
        // Check if it's a subscription
        if (productType == BillingClient.ProductType.SUBS) {
            // Check if it's auto-renewing
            return if (purchase.isAutoRenewing) {
                "recurring"
            } else {
                "prepaid"
            }
        } else if (productType == BillingClient.ProductType.INAPP) {
            // In-app products are one-time purchases
            return "one_time"
        }

        // Fallback: check autoRenewing flag
        return if (purchase.isAutoRenewing) {
            "recurring"
        } else {
            "one_time"
        }
    }

    /**
     * Helper function to build authorization header
     */
    fun getAuthorizationHeader(context: Context): String {
        // No stored login gives an empty header, which requestBackend then leaves out of the
        // request.
        val loginData = APIData.getInstance().getLoginData(context) ?: return ""

        var token = loginData.access_token?.trim().orEmpty()
            .trim()

        // Strip any number of leading "Bearer " prefixes, ignoring case
        while (token.length >= 7 && token.substring(0, 7).equals("bearer ", ignoreCase = true)) {
            // Each pass removes one prefix, for example "Bearer bearer abc" becomes "abc" after
            // two passes, so the type is never doubled when it is added back below.
            token = token.substring(7).trim()
        }

        // A token that is empty, or that was nothing but prefixes, yields no header at all.
        if (token.isEmpty()) return ""

        val tokenType = loginData.token_type?.trim().orEmpty()

        // A stored token_type is used as it is. For example, token "abc" with type "JWT" gives
        // "JWT abc", and with no type it gives "Bearer abc".
        return if (tokenType.isEmpty()) {
            "Bearer $token"
        } else {
            "$tokenType $token"
        }
    }

    /**
     * Save purchase transaction when user makes a new purchase
     */
    fun savePurchaseTransaction(context: Context, purchase: Purchase) {
        // Only the first product of the purchase is saved, and a purchase with no products is
        // dropped.
        val productId = purchase.products.firstOrNull().orEmpty()
        if (productId.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "Product ID is empty, cannot query product details")
            return
        }

        val settings = APIData.getInstance().getSettingsData(context)

        // No login system: let the application handle the purchase
        if (!isLoginSystemEnabled(settings)) {
            // Without a login system nothing is posted: the local sync runs on IO, and the
            // duplicate window below is not applied.
            val iapApplication = context.applicationContext as? MainApplication ?: return
            CoroutineScope(Dispatchers.IO).launch {
                saveTransactionWithoutBackend(context, iapApplication)
            }
            return
        }

        // Backend exists: prevent duplicate save (same token within TTL)
        val purchaseToken = purchase.purchaseToken
        val now = System.currentTimeMillis()
        synchronized(LOCK) {
            // Expired tokens are pruned first, so the map only holds tokens seen within the last
            // window.
            val iterator = recentPurchaseTimes.entries.iterator()
            while (iterator.hasNext()) {
                if (now - iterator.next().value > RECENT_PURCHASE_TTL_MS) iterator.remove()
            }
            val lastTime = recentPurchaseTimes[purchaseToken]
            if (lastTime != null && (now - lastTime) < RECENT_PURCHASE_TTL_MS) {
                Log.d(TAG, "Skipping duplicate iap/save-transaction (same purchase_token within ${RECENT_PURCHASE_TTL_MS}ms)")
                return
            }
            // The time is recorded before the request is sent, so a second delivery within the
            // window is skipped whatever the first post returns.
            recentPurchaseTimes[purchaseToken] = now
        }

        ApiEnvironment.configure(API.AMS_ENVIRONMENT)
        val postUrl = API.BASE_URL + "iap/save-transaction"
        // A per-install id kept in preferences. "0" or empty means none exists yet, so one is
        // generated and stored, and later calls reuse it.
        var uuid = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .getString("iap_device_uuid", "0").toString()
        if (uuid.isEmpty() || uuid == "0") {
            uuid = UUID.randomUUID().toString()
            context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("iap_device_uuid", uuid).apply()
        }

        val authHeader = getAuthorizationHeader(context)
        val masterToken = APIData.getInstance().getMasterToken(context)
        val billingClient = (context.applicationContext as? MainApplication)?.getBillingClient()

        // Both branches below end in this same callback, with product details or with null.
        val resultCallback = TransactionDetailsCallback(
            purchase, uuid, productId, postUrl, authHeader, masterToken
        )
        // When the client is missing or not connected, the transaction is sent with null details
        // instead of waiting for a connection.
        if (billingClient == null || !billingClient.isReady) {
            SentryLogcatAdapter.e(TAG, "BillingClient not available, sending without product details")
            resultCallback.invoke(null)
            return
        }

        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        // The response code is ignored: the entry matching the product id, or null when none
        // matches, is passed on.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { _, productDetailsList ->
            resultCallback.invoke(productDetailsList.firstOrNull { it.productId == productId })
        }
    }

    @JvmStatic
    fun runOnMainThread() {
        Handler(Looper.getMainLooper()).post {
        }
    }

    /** Cleared while a purchase screen or purchase flow is open; finishPurchaseFlow sets it again. */
    @Volatile
    var isAndroidIapEnabled = true

    /** Whether the backend saved each purchase token sent, and actions waiting for one (see whenTransactionSaved). */
    private val savedTokens = ConcurrentHashMap<String, Boolean>()
    /**
     * Only one waiter is kept per token; a second whenTransactionSaved call for the same token
     * replaces the first.
     */
    private val savedWaiters = ConcurrentHashMap<String, (Boolean) -> Unit>()

    /** Ends the running purchase flow (bought, cancelled or failed) so a new one may start. */
    @JvmStatic
    fun finishPurchaseFlow() {
        purchaseInProgress = false
        isAndroidIapEnabled = true
    }

    /**
     * Access check of a settings row or a module ([type] "settings", "chat", ...; [featureKey] names the
     * row, e.g. "offline_mode"). [onAllowed] runs only for a feature that is not premium or that the
     * backend (Play, without a login system) reports as bought; otherwise the login screen, the purchase
     * screen, or the account-mismatch / pending alert is shown.
     */
    fun checkAccess(
        fragment: Fragment,
        type: String,
        settingsResponse: SettingsResponse?,
        featureKey: String? = null,
        onAllowed: () -> Any?
    ) {
        // A null settings object or IAP being off grants at once, before any dispatcher or
        // purchase listener is built.
        if (settingsResponse == null || !isAndroidIapEnabled(settingsResponse)) {
            onAllowed()
            return
        }
        // Wraps onAllowed, whose return value is dropped, into the () -> Unit that the dispatcher
        // and the handler take.
        val granted = { onAllowed(); Unit }
        val context = fragment.requireContext()
        val activity = fragment.requireActivity()
        val holder = PurchaseCallbackHolder()
        val pendingHolder = PurchaseCallbackHolder()
        val navigator = PurchaseScreenNavigator(null, fragment, false, null)
        val resolver = ResultDispatcher(
            granted, context, type, settingsResponse, featureKey, false, holder, null, fragment,
            navigator, pendingHolder, activity
        )
        val application = activity.application as? MainApplication
        application?.purchaseListener = PurchaseUpdateHandler(
            featureKey, pendingHolder, context, type, settingsResponse, holder, fragment, activity, navigator, granted
        )
        // A stored test id wins only in test mode; otherwise the settings mapping decides.
        // featureKey sits in the position where the first overload passes fixed_product_id.
        val productId = (if (isIapTestModeEnabled(context)) getIapTestProductId(context) else null)
            ?: ProductIdMapper.getProductIdFromSettings(type, settingsResponse, featureKey)
        if (productId == null) {
            resolver.invoke(AccessAllowed(type, "Feature is not premium"))
            return
        }
        val loginSystemEnabled = isLoginSystemEnabled(settingsResponse)
        val isLoggedIn = context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .getBoolean("isLoggedIn", false)
        if (loginSystemEnabled && !isLoggedIn) {
            resolver.invoke(LoginRequired(type))
            return
        }
        val billingClient = application?.getBillingClient()
        // Unlike the first overload, a missing billing client locks the feature here instead of
        // granting it.
        if (billingClient == null) {
            resolver.invoke(AccessNotAllowed(type, "Billing not available"))
            return
        }
        // Without a login system Play ownership alone decides, as in the first overload.
        if (!loginSystemEnabled) {
            checkProductOwnership(billingClient, productId, type) { hasAccess, _ ->
                resolver.invoke(if (hasAccess) AccessAllowed(type, "play") else AccessNotAllowed(type, "play"))
            }
            return
        }
        // With login, the BackendResult from checkBackendEntitlement is handed to an
        // EntitlementResolver built with the product id, the dispatcher, the client and the INAPP
        // type.
        val entitlementResolver = EntitlementResolver(productId, resolver, billingClient, BillingClient.ProductType.INAPP)
        checkBackendEntitlement(context, settingsResponse, productId) { entitlementResolver.invoke(it) }
    }

    /** The form CmsPostFragment calls; params' "item_id" picks the linking of one item. */
    fun checkAccess(
        fragment: Fragment,
        useCase: String,
        settings: SettingsResponse?,
        params: Map<String, String?>? = null,
        onSuccess: () -> Unit
    ) = checkAccess(fragment = fragment, type = useCase, settingsResponse = settings, featureKey = params?.get("item_id"), onAllowed = onSuccess)

    /** Asks iap/check-product-purchase for the iap_product_id linked to [productId], off the main thread. */
    private fun checkBackendEntitlement(
        context: Context,
        settings: SettingsResponse,
        productId: String,
        onResult: (BackendResult) -> Unit
    ) {
        // Only the linking side is trimmed here; productId is compared exactly as given.
        val iapProductId = settings.billing?.subscription_add_ons?.iap?.iap_linkings
            ?.firstOrNull { (it.product_id ?: "").trim() == productId }?.iap_product_id?.trim()
        if (iapProductId.isNullOrEmpty()) {
            onResult(BackendNotFound)
            return
        }
        ApiEnvironment.configure(API.AMS_ENVIRONMENT)
        val url = API.BASE_URL + "iap/check-product-purchase/" +
            Base64.encodeToString(iapProductId.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val authHeader = getAuthorizationHeader(context)
        val masterToken = APIData.getInstance().getMasterToken(context)
        // onResult runs on the IO thread that made the request.
        CoroutineScope(Dispatchers.IO).launch {
            // No answer (an exception, or a code that is neither 2xx nor 404) means no
            // entitlement, and a 404 means not found. Otherwise the "status" field decides, with
            // any unknown status counting as no entitlement; for example, 200 with "pending" gives
            // BackendPending.
            val answer = requestBackend("GET", url, authHeader, masterToken, null)
            onResult(
                when {
                    answer == null -> BackendNoEntitlement
                    answer.optInt("http_code") == 404 -> BackendNotFound
                    else -> when (answer.optString("status")) {
                        "entitled" -> BackendEntitled
                        "pending" -> BackendPending
                        "not_found" -> BackendNotFound
                        else -> BackendNoEntitlement
                    }
                }
            )
        }
    }

    /** The backend check of checkAccess: has access only with an "entitled" answer naming the product. */
    fun performBackendCheck(
        url: String,
        authHeader: String,
        masterToken: String?,
        callbackResolver: (BackendCheckResult) -> Unit
    ) {
        // Blocks on the network on the caller's thread, so it must be called off the main thread;
        // checkAccess calls it from an IO coroutine.
        val answer = requestBackend("GET", url, authHeader, masterToken, null)
        callbackResolver(
            when {
                answer == null -> BackendFailed
                // Here a 404 or any non-entitled status counts as not found, and only a failed
                // call is BackendFailed. A missing product_id becomes "", which matches no
                // non-empty store id.
                answer.optString("status") == "entitled" -> BackendHasAccess(answer.optString("product_id"))
                else -> BackendNotFound
            }
        )
    }

    /** Posts one transaction to iap/save-transaction; true when the backend saved it. */
    fun sendTransactionToBackend(
        postUrl: String,
        model: IAPTransactionModel,
        authHeader: String,
        masterToken: String?
    ): Boolean {
        // Blocks on the network. Saved means a 2xx answer, so a 404, which requestBackend still
        // returns, counts as not saved.
        val answer = requestBackend("POST", postUrl, authHeader, masterToken, Gson().toJson(model))
        val saved = answer != null && answer.optInt("http_code") in 200..299
        if (saved) Log.d(TAG, "Transaction saved for product ${model.product_id}")
        else SentryLogcatAdapter.e(TAG, "iap/save-transaction failed for product ${model.product_id}")
        // Without a purchase token no waiter can be told, so only the flag is returned.
        val token = model.purchase_token ?: return saved
        // The result is stored before any waiter runs, so a whenTransactionSaved call that arrives
        // later finds it at once.
        savedTokens[token] = saved
        // remove ensures each waiter receives its result at most once.
        savedWaiters.remove(token)?.invoke(saved)
        return saved
    }

    /** Runs [action] with whether the backend saved it once the transaction of [purchaseToken] has been sent (at once if it was). */
    fun whenTransactionSaved(purchaseToken: String, action: (saved: Boolean) -> Unit) {
        // The waiter is registered before savedTokens is read, so a save finishing in between
        // still reaches it. Either sendTransactionToBackend or the check below runs it, and remove
        // lets only one of them do so. A token already saved runs the action at once on the
        // calling thread.
        savedWaiters[purchaseToken] = action
        savedTokens[purchaseToken]?.let { savedWaiters.remove(purchaseToken)?.invoke(it) }
    }

    /** Without a login system nothing goes to the backend: Play's purchases are acknowledged locally. */
    suspend fun saveTransactionWithoutBackend(context: Context, iapApplication: MainApplication) {
        // No billing client means there is nothing to sync; exceptions from the sync are logged
        // rather than thrown.
        val billingClient = iapApplication.getBillingClient() ?: return
        try {
            IapSyncer.syncLocal(context, billingClient)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Local IAP sync failed", e)
        }
    }

    /**
     * Restores the user's Play purchases (acknowledged and, with a login system, saved to the backend)
     * and gives [callback] their count on the main thread; 0 when no store answers.
     */
    fun restorePurchase(context: Context, callback: (Int) -> Unit) {
        val application = context.applicationContext as? MainApplication
        val billingClient = application?.getBillingClient()
        CoroutineScope(Dispatchers.IO).launch {
            // A missing application, a missing client, or any exception during the query gives a
            // count of 0.
            val count = if (application == null || billingClient == null) 0 else try {
                IapSyncer.queryPurchases(application, billingClient)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Restore purchases failed", e)
                0
            }
            // The count is posted to the main looper, so callback may touch views.
            Handler(Looper.getMainLooper()).post { callback(count) }
        }
    }

    /** Looks the product up as a one-time product (then as a subscription) and launches its purchase. */
    @JvmStatic
    fun launchPurchaseFlow(
        activity: Activity,
        billingClient: BillingClient,
        productId: String,
        onLaunched: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        ).build()
        // Only the INAPP lookup is started here; the answer goes to a BillingCallbacks built with
        // the product id, activity, client, both callbacks and 0.
        billingClient.queryProductDetailsAsync(params, BillingCallbacks(productId, activity, billingClient, onLaunched, onFailed, 0))
    }

    /** One backend call; the JSON answer with its "http_code" (a 404 included), or null when the call failed. */
    private fun requestBackend(method: String, url: String, authHeader: String, masterToken: String?, body: String?): JSONObject? =
        try {
            // Each call opens a fresh connection with 15 s connect and read timeouts.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (authHeader.isNotEmpty()) connection.setRequestProperty("Authorization", authHeader)
            // X-Master-Token is always sent, empty when there is no token, while Authorization is
            // left out when the header is empty.
            connection.setRequestProperty("X-Master-Token", masterToken.orEmpty())
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Codes of 400 and above are read from the error stream, so the body of a 404 can
            // still be parsed.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // A 404 comes back as an answer rather than a failure, so callers can tell not found
            // apart from a broken call. A blank body becomes {} before http_code is added, so a
            // bare 404 yields {"http_code":404}.
            if (code in 200..299 || code == 404) {
                JSONObject(text.ifBlank { "{}" }).put("http_code", code)
            } else {
                SentryLogcatAdapter.e(TAG, "$method $url answered $code")
                null
            }
        } catch (e: Exception) {
            // A body that is not a JSON object makes the JSONObject constructor throw, and that
            // also ends here as null.
            SentryLogcatAdapter.e(TAG, "$method $url failed", e)
            null
        }
}
