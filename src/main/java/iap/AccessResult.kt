package iap

import com.android.billingclient.api.Purchase
import kotlin.jvm.internal.Ref

/** Outcome of a premium access check; AccessResultHandler acts on each subclass. */
abstract class AccessResult

/** Answer of the backend entitlement check as PremiumAccessHelper.checkAccess reads it. */
sealed interface BackendCheckResult

/** Answer of the backend entitlement check as EntitlementResolver reads it. */
sealed interface BackendResult

/** The backend holds an active entitlement for [productId] (a store product id). */
data class BackendHasAccess(val productId: String) : BackendCheckResult

/** The call failed (network error, bad answer). */
object BackendFailed : BackendCheckResult

/** The backend has no purchase of the product for this user. */
object BackendNotFound : BackendCheckResult, BackendResult

/**
 * The backend holds an active entitlement; unlike BackendHasAccess, it carries no product id.
 */
object BackendEntitled : BackendResult

/** A purchase is recorded but still awaits verification. */
object BackendPending : BackendResult

/** A purchase is recorded but gives no active entitlement (expired, refunded, failed call). */
object BackendNoEntitlement : BackendResult

/** Holds the purchase screen or the product being bought for one access check. */
typealias PurchaseCallbackHolder = Ref.ObjectRef<Any?>

/** Shows a titled message over the screen that asked for premium access. */
fun interface AlertHandler {
    fun invoke(title: String, message: String)
}

/** The running purchase flow, told by the billing listeners when a purchase completes or the flow ends. */
interface PurchaseCallback {
    fun onPurchaseCompleted(purchase: Purchase)
    fun onPurchaseEnded()
}

/** Play fallback answer for a product the backend does not know: owned in Play means another account bought it. */
class PlayFallbackCallback(private val productId: String, private val resolver: ResultDispatcher) : (Boolean) -> Unit {
    /**
     * Owned in Play while the backend has no record means another account bought it, so the result
     * is a mismatch rather than a refusal.
     */
    override fun invoke(ownedInPlay: Boolean) {
        resolver.invoke(if (ownedInPlay) AccountMismatch(productId) else AccessNotAllowed(productId, "play"))
    }
}
