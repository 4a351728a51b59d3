/*
 * Turns one AccessResult into what the user sees, and runs whole inside run(). ResultDispatcher
 * posts it to the main looper. An allowed result calls onSuccess. A not-allowed result resolves a
 * store product id and opens LoginFragment2, with a PurchaseLauncher attached to start the
 * purchase. A login-required result opens LoginFragment and records the dismiss behaviour in the
 * activity's SessionStore. Account mismatch and pending verification only show an alert through
 * alertHandler. The caller owns the holder and stateHolder refs: this class writes the launcher
 * fragment into holder, and the PurchaseLauncher writes the purchased product id into stateHolder
 * when it runs.
 */
package iap

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.login.TargetAction
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import app.login.LoginFragment
import app.login.LoginFragment2
import app.base.BaseFragment
import com.appmysite.baselibrary.utils.CommonUtils
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.jvm.internal.Ref
import app.viewmodel.SessionStore

/**
 * The constructor parameters arrive in the order ResultDispatcher passes them. productId here is
 * the feature id being checked; it is not yet a store product id, and only the AccessNotAllowed
 * branch turns it into one.
 */
class AccessResultHandler(
    private val result: AccessResult,
    private val onSuccess: Function0<Unit>,
    private val context: Context,
    private val productId: String,
    private val settings: SettingsResponse?,
    private val data: Any?,
    private val exitAppOnCancel: Boolean,
    private val holder: Ref.ObjectRef<Any?>,
    private val onDismiss: Function0<Unit>?,
    private val fragment: Fragment,
    private val alertHandler: AlertHandler,
    private val stateHolder: Ref.ObjectRef<Any?>,
    private val activity: FragmentActivity
) : Runnable {

    override fun run() {
        when (result) {
            is AccessAllowed -> {
                Log.d("PremiumAccessHelper", "Access allowed: ${result.featureId}")
                onSuccess.invoke()
            }

            is AccessNotAllowed -> {
                // The flag is cleared before the purchase screen is built. PurchaseLauncher clears
                // it again when the purchase starts.
                PremiumAccessHelper.isAndroidIapEnabled = false
                // Test mode overrides the settings mapping. With test mode on, every feature
                // resolves to the same test product id, whatever productId is.
                val targetProductId = if (PremiumAccessHelper.isIapTestModeEnabled(context)) {
                    PremiumAccessHelper.getIapTestProductId(context)
                } else {
                    ProductIdMapper.getProductIdFromSettings(productId, settings, data)
                }

                // A null id only logs an error. No screen opens and neither onSuccess nor
                // onDismiss is called, so the caller gets no signal.
                if (targetProductId != null) {
                    val launcherFragment = LoginFragment2()
                    // The arguments carry the feature id, not the resolved targetProductId. The
                    // resolved id reaches only the PurchaseLauncher below.
                    val args = Bundle().apply {
                        putString("feature_id", productId)
                        putBoolean("is_premium_purchase", true)
                        putBoolean("exit_app_on_cancel", exitAppOnCancel)
                    }
                    launcherFragment.arguments = args
                    // Storing the fragment in holder lets the code that created holder reach the
                    // open launcher later.
                    holder.element = launcherFragment
                    // Kind 0 selects the purchase path of PurchaseLauncher. It captures
                    // targetProductId now, so a later change to settings does not alter what gets
                    // bought.
                    launcherFragment.onPurchase = PurchaseLauncher(targetProductId, stateHolder, activity, alertHandler, 0)
                    if (onDismiss != null) {
                        // The dismiss hook is attached only when the caller supplied one;
                        // otherwise the launcher keeps its own default.
                        launcherFragment.onDismiss = TargetAction(onDismiss, 8)
                    }

                    // The host is chosen in order: BaseFragment.addFragment, then
                    // HomeActivity.addFragment, then a raw transaction on the parent fragment
                    // manager.
                    if (fragment is BaseFragment<*, *, *>) {
                        fragment.addFragment(launcherFragment)
                    } else {
                        val parentActivity = fragment.activity
                        val homeActivity = parentActivity as? HomeActivity
                        if (homeActivity != null) {
                            homeActivity.addFragment(launcherFragment)
                        } else {
                            // The fragment's own id is used as the container unless it equals
                            // View.NO_ID, in which case the launcher is added over
                            // android.R.id.content.
                            val containerId = if (fragment.id != View.NO_ID) fragment.id else android.R.id.content
                            fragment.parentFragmentManager.beginTransaction()
                                .add(containerId, launcherFragment)
                                .addToBackStack(null)
                                .commit()
                        }
                    }
                } else {
                    SentryLogcatAdapter.e("PremiumAccessHelper", "Product not found for module type: $productId")
                }
            }

            is LoginRequired -> {
                Log.d("PremiumAccessHelper", "Login needed: Login required")
                CommonUtils.showLogs("[IAP Feature] Login needed before purchasing")

                // Only the non-exit flow is marked. If the fragment is detached, requireActivity
                // throws; the error is logged and the login screen is still built.
                if (!exitAppOnCancel) {
                    try {
                        ViewModelProvider(fragment.requireActivity())
                            .get(SessionStore::class.java)
                            .markNonLaunchFlow()
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e("PremiumAccessHelper", "Unable to mark login as non-launch flow", e)
                    }
                }

                // With exitAppOnCancel the login screen gets the exit-on-dismiss argument.
                // Otherwise it opens with no arguments.
                val loginFragment = if (exitAppOnCancel) {
                    LoginFragment().apply {
                        arguments = Bundle().apply {
                            putBoolean("iap_app_launch_exit_on_dismiss", true)
                        }
                    }
                } else {
                    LoginFragment()
                }

                try {
                    val sessionStore = ViewModelProvider(fragment.requireActivity())
                        .get(SessionStore::class.java)
                    // onDismiss is kept only in the non-exit flow. Every other case writes null,
                    // so an action left by an earlier request is not run on this login's
                    // dismissal.
                    if (!exitAppOnCancel && onDismiss != null) {
                        sessionStore.loginDismissAction = onDismiss
                    } else {
                        sessionStore.loginDismissAction = null
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("PremiumAccessHelper", "Unable to set premium login dismiss action", e)
                }

                // Unlike the purchase launcher, there is no HomeActivity fallback here. A
                // non-BaseFragment host always adds over android.R.id.content, whatever the
                // fragment's container id is.
                if (fragment is BaseFragment<*, *, *>) {
                    fragment.addFragment(loginFragment)
                } else {
                    fragment.parentFragmentManager.beginTransaction()
                        .add(android.R.id.content, loginFragment)
                        .addToBackStack(null)
                        .commit()
                }
            }

            is AccountMismatch -> {
                Log.d("PremiumAccessHelper", "Purchase not allowed: Google Play found but not in backend")
                CommonUtils.showLogs("[IAP Feature] Purchase not allowed - different account")
                // No screen is opened and neither callback runs; the user only sees the alert's
                // title and message.
                alertHandler.invoke(
                    "Purchase cannot be completed",
                    "This purchase is linked to another account. Please sign in with the correct account."
                )
            }

            is VerificationPending -> {
                Log.d("PremiumAccessHelper", "Purchase pending: Pending Verification")
                CommonUtils.showLogs("[IAP Feature] Purchase verification pending")
                // The same applies here: the alert is the only outcome, so the caller must trigger
                // a new check later.
                alertHandler.invoke("Purchase pending verification", "Your purchase is in pending verification. Please try again in some time.")
            }
        }
    }
}
