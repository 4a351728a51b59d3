/*
 * Runs a stored action on a stored target when invoked. The integer kind picks a branch, and that
 * branch casts the target to the type it needs, so a mismatched pair throws ClassCastException.
 * Some branches return a value: the target itself, an iterator, or an ApiRequestParams. The others
 * navigate, clear stored login or multisite data, or request permissions, and then yield Unit.
 */
package app.login

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants

import app.zaltedor.android.MainActivity
import app.zaltedor.android.ui.activities.AuthActivity
import app.zaltedor.android.ui.activities.HomeActivity

import billing.MenuClickAction

import com.appmysite.baselibrary.utils.CommonUtils

import logging.AppLogger

import repository.AdminRequest

import api.ApiRequestParams

import prefs.PrefsHelper

/**
 * Selects one of several no-argument actions by [kind], applied to [target]; [target] must match
 * the type each branch casts to.
 */
class TargetAction(val target: Any?, val kind: Int) : Function0<Any?> {
    /**
     * Branches without an explicit return fall through to Unit, so only kinds 5, 6 and 7 and the
     * else branch produce a meaningful value.
     */
    override operator fun invoke(): Any? = Unit.apply {
        when (kind) {
            4 -> {
                (target as MainActivity).let {
                    it.allAps.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    // Clears both multisite keys and the AppLogger flag so that no multisite stays
                    // selected, then opens AuthActivity with FromStartUp set to false.
                    it.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit().remove("multisite").apply()
                    it.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                        .remove("multisite_selected").apply()
                    AppLogger.multisiteActive = false
                    val intent = Intent(it, AuthActivity::class.java)
                    val bundle = Bundle()
                    bundle.putBoolean("FromStartUp", false)
                    intent.putExtras(bundle)
                    it.startActivity(intent)
                }
            }

            5 -> return target
            6 -> return (target as Array<*>).iterator()
            7 -> return (target as List<*>).iterator()
            // The lambda's result is discarded, so this branch still yields Unit.
            8 -> (target as () -> Any?).invoke()
            // Does nothing when the current fragment is not a MyAppsFragment.
            9 -> ((target as AuthActivity).currentFragment as? MyAppsFragment)?.let {
                it.amsApp.onRefreshApps()
            }

            10 -> (target as MenuClickAction).invoke()

            11 -> {
                CommonUtils.showLogsError("[FilePicker] Permission request callback invoked")
                val permissionsToRequest = mutableListOf<String>()
                val fragment = target as WebViewFragment

                // From API 33 on, image access is requested through READ_MEDIA_IMAGES; older
                // versions use READ_EXTERNAL_STORAGE instead. CAMERA is checked on every version,
                // and a permission is added only when hasRequestedPermission returns true for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (fragment.hasRequestedPermission("android.permission.READ_MEDIA_IMAGES")) {
                        permissionsToRequest.add("android.permission.READ_MEDIA_IMAGES")
                    }
                } else {
                    if (fragment.hasRequestedPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                        permissionsToRequest.add("android.permission.READ_EXTERNAL_STORAGE")
                    }
                }

                if (fragment.hasRequestedPermission("android.permission.CAMERA")) {
                    permissionsToRequest.add("android.permission.CAMERA")
                }

                if (permissionsToRequest.isNotEmpty()) {
                    CommonUtils.showLogsError("[FilePicker] Requesting permissions: $permissionsToRequest")
                    // Results reach the fragment's permission callback tagged with request code
                    // 1001. When the list is empty, no request is made.
                    fragment.requestPermissions(permissionsToRequest.toTypedArray(), 1001)
                } else {
                    CommonUtils.showLogsError("[FilePicker] No permissions to request")
                }
            }

            12 -> {
                (target as HomeFragment).let {
                    (target.requireActivity() as HomeActivity).onFragmentClosed()
                    target.removeFragment(target)
                }
            }

            13 -> (target as BlogListFragment).addFragment(Callback())
            14 -> (target as HomeActivity).showFragment(Callback())
            15 -> (target as LoginFragment2).requireActivity().finishAffinity()
            16 -> (target as LogoutFragment).let {
                // Logout removes three stored keys and clears the session store before any
                // navigation happens.
                PrefsHelper.remove(target.requireContext(), "isLoggedIn")
                PrefsHelper.remove(target.requireContext(), "login_data")
                PrefsHelper.remove(target.requireContext(), "user_profile_data")
                target.sessionStore.value.clear()
                target.parentFragmentManager.let { fm ->
                    if (fm.fragments.any { it is LoginFragment }) {
                        // Pop until the login screen is on top again
                        while (fm.fragments.lastOrNull { it != null } !is LoginFragment && fm.backStackEntryCount > 0) {
                            fm.popBackStackImmediate()
                        }
                    } else {
                        // Pops at most three entries and skips the rest once the back stack is
                        // empty. For example, with two entries only two are popped, and then a new
                        // LoginFragment is opened.
                        repeat(3) {
                            if (fm.backStackEntryCount > 0) {
                                fm.popBackStackImmediate()
                            }
                        }
                        target.openFragment(LoginFragment())
                    }
                }
            }

            else -> return (target as AdminRequest).let {
                // Every kind not listed above, including 0 to 3 and negatives, ends here. The
                // fragment must be non-null or the !! throws.
                ApiRequestParams(
                    it.adminInterface,
                    it.param,
                    target.fragment!!
                )
            }
        }
    }
}
