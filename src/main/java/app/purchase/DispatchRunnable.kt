/*
 * Runs one of two deferred UI actions chosen by kind. Kind 5 ends a purchase flow. It hides and
 * clears the shared loader reference, then runs a navigation function, but only if the fragment is
 * still added and not detached. Every other kind shows MainActivity's progress overlay with
 * language content and wires in a LanguageReadyAction built from the remaining arguments. Each
 * branch casts its arguments in a fixed order, so passing them in a different shape throws a
 * ClassCastException.
 */
package app.purchase

import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.login.LanguageReadyAction
import app.zaltedor.android.MainActivity
import app.login.SplashFragment
import app.login.SplashProceedCallback
import app.login.PurchaseLoader
import com.appmysite.baselibrary.utils.CommonUtils
import common.ViewPostRunnable
import iap.PremiumAccessHelper
import kotlin.jvm.internal.Ref
import ui.LanguageOverlayContent

// [kind] selects which deferred action runs; the other four values are its arguments.
class DispatchRunnable(private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            5 -> {
                PremiumAccessHelper.finishPurchaseFlow()
                @Suppress("UNCHECKED_CAST")
                val loaderRef = first as Ref.ObjectRef<Any?>
                (loaderRef.element as PurchaseLoader?)?.hide()
                // Clearing the element after hiding means a later run finds null, and the safe
                // call skips hide.
                loaderRef.element = null
                val fragment = second as Fragment
                // A fragment that was removed or detached before the purchase finished gets no
                // navigation, and only log lines are written.
                if (fragment.isAdded && !fragment.isDetached) {
                    val window = (third as FragmentActivity).window
                    val function = fourth as Function0<*>
                    if (window != null) {
                        val decorView = window.decorView
                        if (decorView != null) {
                            // This queues the function on the decor view's message queue instead
                            // of running it now. The return stops it from also being invoked
                            // directly below.
                            decorView.post(ViewPostRunnable(function, 27))
                            return
                        }
                    }
                    // Reached only when the window or its decor view is null, so the function runs
                    // at once on the current thread.
                    function.invoke()
                } else {
                    Log.d(
                        "PremiumAccessHelper",
                        "Fragment no longer active, skipping navigation. Fragment: " +
                            fragment.javaClass.simpleName + ", isAdded: " + fragment.isAdded +
                            ", isDetached: " + fragment.isDetached
                    )
                    CommonUtils.showLogs("[IAP Feature] Purchase successful but fragment is no longer active - navigation skipped")
                }
            }

            else -> {
                // Any kind other than 5 lands here. Nothing happens unless the fragment is
                // added to a MainActivity. isAdded is checked first, so requireActivity does not
                // throw.
                val fragment = first as SplashFragment
                if (fragment.isAdded && fragment.requireActivity() is MainActivity) {
                    val activity = fragment.requireActivity() as MainActivity
                    // The cast to non-null String throws if the ref holds null or any other type.
                    val languageCode = (second as Ref.ObjectRef<*>).element as String
                    val onLanguageChanged = LanguageReadyAction(third as Ref.BooleanRef, fourth as SplashProceedCallback, fragment, 5)
                    // Set to false before the overlay appears, and nothing in this method sets it
                    // back.
                    activity.languageReady = false
                    activity.group.visibility = View.VISIBLE
                    activity.progressOverlay.visibility = View.VISIBLE
                    // bringToFront together with the high elevation keeps the overlay drawn above
                    // its sibling views.
                    activity.progressOverlay.bringToFront()
                    activity.progressOverlay.elevation = 100.0f
                    activity.progressOverlay.setBackgroundColor(Color.TRANSPARENT)
                    // Disposes the composition when the view tree's lifecycle is destroyed, so the
                    // overlay content does not outlive it.
                    activity.progressOverlay.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                    activity.progressOverlay.setContent(
                        composableLambdaInstance(211099725, true, LanguageOverlayContent(activity, languageCode, onLanguageChanged)) as (@Composable () -> Unit)
                    )
                }
            }
        }
    }
}
