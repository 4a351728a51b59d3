/*
 * Adds a blocking progress overlay over the activity's content view and removes it again; show and
 * hide can be repeated in any order.
 */
package app.login

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Full-screen progress overlay shown while a bought product is being saved and checked. */
class PurchaseLoader(private val activity: Activity) {
    private var overlay: FrameLayout? = null

    fun show() {
        // A second show while visible does nothing, so at most one overlay is added.
        if (overlay != null) return
        // Without a content view nothing is shown and the overlay stays null.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        overlay = FrameLayout(activity).apply {
            // Clickable, so taps are swallowed instead of reaching the views beneath.
            isClickable = true
            addView(ProgressBar(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            content.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun hide() {
        // Safe to call when nothing is shown; clearing the field lets show add a new overlay
        // later.
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }
}
