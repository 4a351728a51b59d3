package iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Carries every argument AccessResultHandler needs, so a result from any thread can be handled
 * later on the main thread.
 */
class ResultDispatcher(
    private val onSuccess: Function0<Unit>,
    private val context: Context,
    private val productId: String,
    private val settings: SettingsResponse,
    private val data: Any?,
    private val isPremium: Boolean,
    private val holder: kotlin.jvm.internal.F_2,
    private val onFailure: Function0<Unit>?,
    private val fragment: Fragment,
    private val alertHandler: AlertHandler,
    private val stateHolder: kotlin.jvm.internal.F_2,
    private val activity: FragmentActivity
) : Function1<AccessResult, Unit> {

    override fun invoke(result: AccessResult) {
        // A new main-looper Handler is created for each result; the outcome is always handled
        // asynchronously, never inline with the caller.
        val handler = Handler(Looper.getMainLooper())
        handler.post(
            AccessResultHandler(
                result,
                onSuccess,
                context,
                productId,
                settings,
                data,
                isPremium,
                holder,
                onFailure,
                fragment,
                alertHandler,
                stateHolder,
                activity
            )
        )
    }
}
