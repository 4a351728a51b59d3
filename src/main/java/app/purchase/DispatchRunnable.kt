package app.purchase

import android.graphics.Canvas
import android.util.Log
import android.view.View
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.zaltedor.android.MainActivity
import app.login.LanguageFragment
import app.login.LanguageSelection
import app.login.PurchaseLoader
import com.appmysite.baselibrary.utils.CommonUtils
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.websocket.WebSocketConnection
import common.ViewPostRunnable
import iap.PremiumAccessHelper
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.SentryOptions
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.EnvelopeFileObserverIntegration
import io.sentry.android.core.internal.util.FirstDrawDoneListener
import io.sentry.android.core.internal.util.ScreenshotUtils
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.B_2
import kotlin.jvm.internal.Ref
import ui.LanguageOverlayContent

// [kind] selects which deferred action runs; the other four values are its arguments.
class DispatchRunnable(private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {

            // Every path ends by calling the callback. Null is sent only after the guarded section
            // returns. A backend that is not registered is reported to the callback as
            // IllegalArgumentException instead of being thrown.
            0 -> {
                val transportContext = second as TransportContext
                val backendName = transportContext.backendName
                val callback = third as TransportScheduleCallback
                val event = fourth as EventInternal
                val scheduler = first as TransportScheduler
                val logger = TransportScheduler.LOGGER
                try {
                    val backend = scheduler.registry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decorated = backend.decorate(event)
                        // The event is persisted and scheduled inside the guard's critical section
                        // (see PurchaseCallbackHandler.execute).
                        scheduler.guard.runCriticalSection(PurchaseCallbackHandler(scheduler, transportContext, decorated))
                        callback.onSchedule(null)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    callback.onSchedule(e)
                }
            }

            // Kinds 1 to 4 only forward the four values, cast to the callee's parameter types. A
            // value of another type throws ClassCastException.
            1 -> WebSocketConnection.d(first as ConnectionEventListener?, second as String?, third as String?, fourth as Exception?)

            2 -> EnvelopeFileObserverIntegration.a(first as EnvelopeFileObserverIntegration?, second as IScopes?, third as SentryOptions?, fourth as String?)

            3 -> FirstDrawDoneListener.b(first as Window?, second as Window.Callback?, third as Runnable?, fourth as BuildInfoProvider?)

            4 -> ScreenshotUtils.a(first as View?, second as Canvas?, third as ILogger?, fourth as CountDownLatch?)

            5 -> {
                PremiumAccessHelper.finishPurchaseFlow()
                @Suppress("UNCHECKED_CAST")
                val loaderRef = first as Ref.ObjectRef<Any?>
                (loaderRef.element as PurchaseLoader?)?.hide()
                // Clearing the shared reference stops a later run from hiding the same loader
                // again.
                loaderRef.element = null
                val fragment = second as Fragment
                // Navigation runs only while the fragment is added and not detached. Otherwise the
                // skip is only logged.
                if (fragment.isAdded && !fragment.isDetached) {
                    val window = (third as FragmentActivity).window
                    val function = fourth as Function0<*>
                    // Posting to the decor view runs the function on a later main-loop pass.
                    // Without a window or decor view it runs at once.
                    if (window != null) {
                        val decorView = window.decorView
                        if (decorView != null) {
                            decorView.post(ViewPostRunnable(function, 27))
                            return
                        }
                    }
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
                // Any kind other than 0 to 5 lands here. Nothing happens unless the fragment is
                // added to a MainActivity. isAdded is checked first, so requireActivity does not
                // throw.
                val fragment = first as LanguageFragment
                if (fragment.isAdded && fragment.requireActivity() is MainActivity) {
                    val activity = fragment.requireActivity() as MainActivity
                    // The reference must hold a non-null String, or the cast throws.
                    val languageCode = (second as Ref.ObjectRef<*>).element as String
                    val onLanguageChanged = androidx.room.support.c_2(third as B_2, fourth as LanguageSelection, fragment, 5)
                    activity.languageReady = false
                    activity.group.visibility = View.VISIBLE
                    activity.progressOverlay.visibility = View.VISIBLE
                    // The overlay is raised above sibling views with a transparent background. Its
                    // composition is disposed when the view tree's lifecycle is destroyed.
                    activity.progressOverlay.bringToFront()
                    activity.progressOverlay.elevation = 100.0f
                    activity.progressOverlay.setBackgroundColor(0)
                    activity.progressOverlay.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                    activity.progressOverlay.setContent(
                        composableLambdaInstance(211099725, true, LanguageOverlayContent(activity, languageCode, onLanguageChanged)) as (@Composable () -> Unit)
                    )
                }
            }
        }
    }
}
