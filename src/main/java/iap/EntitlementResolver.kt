/*
 * Holds four unrelated single-argument callbacks, chosen by kind. Kind 0 maps a backend
 * entitlement result for one product to an AccessResult for ResultDispatcher, and falls back to a
 * Google Play purchase query when the backend has no record. Kind 1 fills a lazy list with one
 * gallery tile per image and starts a GalleryScroll coroutine. Kind 2, once premium is unlocked,
 * drops the given ids from a map and launches BlogListScope in the fragment's view scope. Any
 * other kind decides whether a SplashFragment proceeds at once or hands off to DispatchRunnable.
 * The four Any? fields change meaning with kind.
 */
package iap

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.lifecycle.lifecycleScope
import app.zaltedor.android.MainActivity
import app.zaltedor.android.ui.activities.GalleryActivity
import app.login.BlogListFragment
import app.login.BlogListScope
import app.login.SplashFragment
import app.login.SplashProceedCallback
import com.android.billingclient.api.BillingClient
import gallery.GalleryItem
import gallery.GalleryScroll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import listeners.ConnectThenQueryListener
import app.purchase.PurchaseCallbackHandler
import app.purchase.DispatchRunnable
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.jvm.internal.Ref
import java.io.Serializable

class EntitlementResolver : Function1<Any, Unit> {
    /**
     * Kind selects both the branch and how each Any? field is cast. A field of the wrong type for
     * its kind throws ClassCastException only when invoke runs, not at construction.
     */
    private val kind: Int
    private val productId: Any?
    private val scope: Any?
    private val resultCallback: Any?
    private val billingClient: Any?

    constructor(productId: Any?, scope: Any?, resultCallback: Any?, billingClient: Any?, kind: Int) {
        this.kind = kind
        this.productId = productId
        this.scope = scope
        this.resultCallback = resultCallback
        this.billingClient = billingClient
    }

    /**
     * This typed constructor always builds kind 0. scope carries the product type string that is
     * later given to PurchaseCallbackHandler or ConnectThenQueryListener.
     */
    constructor(productId: String, resultCallback: ResultDispatcher, billingClient: BillingClient, scope: String) {
        kind = 0
        this.productId = productId
        this.resultCallback = resultCallback
        this.billingClient = billingClient
        this.scope = scope
    }

    override fun invoke(value: Any) {
        when (kind) {
            0 -> {
                // In kind 0 the argument must be a BackendResult. Anything else throws
                // ClassCastException here.
                val result = value as BackendResult
                val productIdStr = productId as String
                val resultCallback = this.resultCallback as ResultDispatcher

                when (result) {
                    is BackendEntitled -> {
                        Log.d("PremiumAccessHelper", "Entitlement found in backend for logged-in user: $productIdStr")
                        // The "Backend" label marks where the entitlement was found, as opposed to
                        // a Play fallback.
                        resultCallback.invoke(AccessAllowed(productIdStr, "Backend"))
                    }

                    is BackendPending -> {
                        Log.d("PremiumAccessHelper", "Purchase verification pending in backend for: $productIdStr")
                        resultCallback.invoke(VerificationPending(productIdStr))
                    }

                    is BackendNotFound -> {
                        Log.d("PremiumAccessHelper", "Not found in backend, checking Google Play as fallback: $productIdStr")
                        // The callback wraps the product id and resultCallback, so the Play
                        // query's outcome can still reach the same dispatcher.
                        val callback = PlayFallbackCallback(productIdStr, resultCallback)
                        val billingClientLocal = billingClient as BillingClient
                        val productType = scope as String
                        if (billingClientLocal.isReady) {
                            val paramsBuilder = QueryPurchasesParams.newBuilder()
                            // The query always asks for in-app products. The productType value is
                            // passed only to the response handler, not to these params.
                            paramsBuilder.setProductType("inapp")
                            val params = paramsBuilder.build()
                            billingClientLocal.queryPurchasesAsync(params, PurchaseCallbackHandler(productType, productIdStr, callback))
                        } else {
                            // Connect first, then run the same purchase query
                            billingClientLocal.startConnection(ConnectThenQueryListener(billingClientLocal, productType, productIdStr, callback))
                        }
                    }

                    is BackendNoEntitlement -> {
                        Log.d("PremiumAccessHelper", "Backend has purchase info but no active entitlement: $productIdStr")
                        // No Play fallback runs here. The backend knowing the purchase but
                        // granting nothing ends the check as not allowed.
                        resultCallback.invoke(
                            AccessNotAllowed(productIdStr, "No active backend entitlement")
                        )
                    }
                }
            }

            1 -> {
                val lazyListScope = value as LazyListScope
                val activity = productId as GalleryActivity
                // resultCallback holds the tile shape GalleryTileContent passes.
                val itemRef = resultCallback
                val listState = billingClient as LazyListState
                val coroutineScope = scope as CoroutineScope

                // One item is added per entry of activity.images. An empty list gives no items,
                // but the scroll coroutine below still launches.
                lazyListScope.items(
                    count = activity.images.size,
                    itemContent = composable(composableLambdaInstance(
                        1011937520,
                        true,
                        GalleryItem(itemRef, activity)
                    ))
                )

                // Each time this builder runs, a new GalleryScroll coroutine starts in
                // coroutineScope. The coroutine is not tied to one list item.
                coroutineScope.launch(
                    block = GalleryScroll(listState, activity, null)
                )
            }

            2 -> {
                val isPremiumUnlocked = value as Boolean
                val iterator = productId as ArrayList<*>
                @Suppress("UNCHECKED_CAST")
                val iapIdMap = resultCallback as HashMap<String, Any?>

                // A false value does nothing: the map keeps every id and no coroutine starts.
                if (isPremiumUnlocked) {
                    for (iapId in iterator) {
                        // Every listed id is removed; ids missing from the map are ignored. For
                        // example, ids [a, b] and map {a, c} leave {c}. A non-String element
                        // throws ClassCastException.
                        iapIdMap.remove(iapId as String)
                    }

                    val fragment = scope as BlogListFragment
                    // viewLifecycleOwner throws if the fragment has no view. The launched block is
                    // cancelled when the view is destroyed.
                    val viewLifecycleOwner = fragment.viewLifecycleOwner
                    val lifecycleScope = viewLifecycleOwner.lifecycleScope
                    val feedIAPIDsLocal = billingClient as ArrayList<*>
                    lifecycleScope.launch(
                        block = BlogListScope(iapIdMap, fragment, feedIAPIDsLocal, null)
                    )
                }
            }

            else -> {
                val isAdded = value as Boolean
                val fragment = productId as SplashFragment
                // A fragment that is no longer added drops the value silently, and onResult is
                // never called.
                if (fragment.isAdded) {
                    val onResult = scope as SplashProceedCallback
                    // Only a false value on a MainActivity host defers to DispatchRunnable; every other
                    // case proceeds immediately with true.
                    if (!isAdded) {
                        val requireActivity = fragment.requireActivity()
                        if (requireActivity is MainActivity) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post(
                                DispatchRunnable(
                                    fragment,
                                    resultCallback as Ref.ObjectRef<Any?>,
                                    billingClient as Ref.BooleanRef,
                                    onResult,
                                    6
                                )
                            )
                            // The return stops onResult from also being called here, since
                            // DispatchRunnable is now responsible for proceeding.
                            return
                        }
                    }
                    // This is reached for a true value, or a false value on a host other than
                    // MainActivity. Both report true, so a false value there is not passed on.
                    onResult.invoke(true)
                }
            }
        }
    }
}

/**
 * Hands a composableLambdaInstance on as the composable function type it implements; a checked `as`
 * would reject it, since Kotlin's arity check stops at its first FunctionN (Function2).
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composable(lambda: Any): T = lambda as T
