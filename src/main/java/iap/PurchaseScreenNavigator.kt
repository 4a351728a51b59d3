package iap

import android.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * The alert handler of one premium check: shows the account-mismatch, pending and purchase-error
 * alerts over [fragment]. Closing an alert runs [onDismiss] and, when [exitAppOnCancel], closes the app.
 */
class PurchaseScreenNavigator(
    private var dialog: AlertDialog?,
    private val fragment: Fragment,
    private val exitAppOnCancel: Boolean,
    private val onDismiss: (() -> Unit)?
) : AlertHandler {

    override fun invoke(title: String, message: String) {
        // With the fragment detached, no alert shows and no dismiss action runs.
        val activity = fragment.activity ?: return
        // Only one alert shows at a time; a new one replaces the previous one.
        dialog?.dismiss()
        val onClose = ActionRunner(GrantAccessAction(NetworkStatusUpdater(0, false, onDismiss), exitAppOnCancel, fragment), 0)
        // The dismiss listener fires for OK, back and outside taps alike, so every way of closing
        // runs onClose.
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onClose.run() }
            .show()
    }
}
