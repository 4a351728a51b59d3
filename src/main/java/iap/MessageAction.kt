package iap

import iap.AlertHandler
import iap.PremiumAccessHelper

/** The app's grouped error-message callbacks, chosen by [kind]. Kind 9: a purchase failed. */
class MessageAction(private val target: Any?, private val kind: Int) : (String) -> Unit {
    override fun invoke(message: String) {
        when (kind) {
            9 -> {
                // Ends the purchase flow before the alert shows; any kind other than 9 does
                // nothing. Throws unless target is an AlertHandler.
                PremiumAccessHelper.finishPurchaseFlow()
                (target as AlertHandler).invoke("Purchase failed", message)
            }
        }
    }
}
