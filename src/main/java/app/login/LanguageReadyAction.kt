package app.login

import android.view.View
import app.zaltedor.android.MainActivity
import kotlin.jvm.internal.Ref

/**
 * The app's grouped language callbacks, chosen by [kind]. Kind 5: the splash's language overlay
 * is done; the progress overlay goes away and the splash proceeds.
 */
class LanguageReadyAction(
    private val done: Ref.BooleanRef,
    private val onResult: SplashProceedCallback,
    private val fragment: SplashFragment,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            5 -> {
                // Set before anything else, so the caller's flag reads done even when the fragment
                // is gone.
                done.element = true
                (fragment.activity as? MainActivity)?.let {
                    it.languageReady = true
                    it.progressOverlay.visibility = View.GONE
                }
                // The overlay is cleared either way, but the splash proceeds only while the
                // fragment is still added.
                if (fragment.isAdded) onResult.invoke(true)
            }
        }
    }
}
