/*
 * Receives an AccessResult from the entitlement check and posts an AccessResultHandler built from
 * it and the captured arguments to the main looper. Because of the post, fragment transactions and
 * alerts run on the main thread after invoke returns, even when the result arrives on a billing or
 * network thread.
 */
package iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import kotlin.jvm.internal.Ref

/**
 * The arguments are passed on by position: fixed_product_id becomes the handler's data,
 * parent_module becomes exitAppOnCancel, module_id becomes onDismiss, navigator becomes
 * alertHandler and pendingHolder becomes stateHolder.
 */
class ResultDispatcher(
    private val onAccessGranted: Function0<Unit>,
    private val context: Context,
    private val featureId: String,
    private val settings: SettingsResponse?,
    private val fixed_product_id: Any?,
    private val parent_module: Boolean,
    private val holder: Ref.ObjectRef<Any?>,
    private val module_id: Function0<Unit>?,
    private val fragment: Fragment,
    private val navigator: AlertHandler,
    private val pendingHolder: Ref.ObjectRef<Any?>,
    private val activity: FragmentActivity
) : Function1<AccessResult, Unit> {

    override fun invoke(result: AccessResult) {
        // A new Handler is made per call. Each result gets its own queued handler, and results run
        // in the order they were posted.
        val handler = Handler(Looper.getMainLooper())
        handler.post(
            AccessResultHandler(
                result,
                onAccessGranted,
                context,
                featureId,
                settings,
                fixed_product_id,
                parent_module,
                holder,
                module_id,
                fragment,
                navigator,
                pendingHolder,
                activity
            )
        )
    }
}
