package iap

import android.util.Log

/** The app's grouped no-argument callbacks, chosen by [kind]. Kind 7: a purchase flow started. */
class LogAction(private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Any kind other than 7 does nothing.
        when (kind) {
            7 -> Log.d("PremiumAccessHelper", "Purchase flow launched")
        }
    }
}
