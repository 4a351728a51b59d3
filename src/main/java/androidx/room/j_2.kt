package androidx.room

import android.content.Intent
import android.os.Build
import android.os.Bundle

import app.zaltedor.android.MainActivity
import app.zaltedor.android.ui.activities.AuthActivity
import app.zaltedor.android.ui.activities.HomeActivity

import billing.MenuClickAction

import com.appmysite.baselibrary.utils.CommonUtils

import logging.AppLogger

import app.login.BlogListFragment
import app.login.Callback
import app.login.HomeFragment
import app.login.LoginFragment
import app.login.LoginFragment2
import app.login.LogoutFragment
import app.login.MyAppsFragment
import app.login.WebViewFragment

import repository.AdminRequest

import api.ApiRequestParams

import prefs.PrefsHelper

/**
 * Selects one of several no-argument actions by b, applied to c; c must match the type each branch
 * casts to.
 */
class j_2(val c: Any?, val b: Int) : Function0<Any?> {
    override operator fun invoke(): Any? = Unit.apply {
        when (b) {
            4 -> {
                (c as MainActivity).let {
                    // Haptic feedback runs before the stored multisite choice is cleared and
                    // sign-in is reopened.
                    it.allAps.performHapticFeedback(0)
                    it.getSharedPreferences("CMS_SHARED_PREFERENCES", 0).edit().remove("multisite").apply()
                    it.getSharedPreferences("CMS_SHARED_PREFERENCES", 0).edit()
                        .remove("multisite_selected").apply()
                    // Kept in step with the removed multisite preference keys so later reads
                    // agree.
                    AppLogger.multisiteActive = false
                    val intent = Intent(it, AuthActivity::class.java)
                    val bundle = Bundle()
                    // FromStartUp false marks this launch of AuthActivity as not coming from app
                    // startup.
                    bundle.putBoolean("FromStartUp", false)
                    intent.putExtras(bundle)
                    it.startActivity(intent)
                }
            }

            5 -> return c
            6 -> return (c as Array<*>).iterator()
            7 -> return (c as List<*>).iterator()
            8 -> (c as () -> Any?).invoke()
            // Does nothing when the current fragment is not a MyAppsFragment.
            9 -> ((c as AuthActivity).currentFragment as? MyAppsFragment)?.let {
                it.amsApp.onRefreshApps()
            }

            10 -> (c as MenuClickAction).invoke()

            11 -> {
                val utils = CommonUtils
                utils.showLogsError("[FilePicker] Permission request callback invoked")
                val permissionsToRequest = mutableListOf<String>()
                val fragment = c as WebViewFragment

                // From Android 13 media access uses READ_MEDIA_IMAGES; older releases need
                // READ_EXTERNAL_STORAGE instead.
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

                // Requesting an empty array is skipped, so the callback for request code 1001 only
                // fires when something was asked for.
                if (permissionsToRequest.isNotEmpty()) {
                    utils.showLogsError("[FilePicker] Requesting permissions: $permissionsToRequest")
                    // 1001 is the request code the permission result will carry back to the
                    // fragment.
                    fragment.requestPermissions(permissionsToRequest.toTypedArray(), 1001)
                } else {
                    utils.showLogsError("[FilePicker] No permissions to request")
                }
            }

            12 -> {
                (c as HomeFragment).let {
                    (c.requireActivity() as HomeActivity).onFragmentClosed()
                    c.removeFragment(c)
                }
            }

            13 -> (c as BlogListFragment).addFragment(Callback())
            14 -> (c as HomeActivity).showFragment(Callback())
            15 -> (c as LoginFragment2).requireActivity().finishAffinity()
            16 -> (c as LogoutFragment).let {
                // Login state is cleared from preferences and the session store before any
                // navigation, so the login screen sees a signed-out state.
                PrefsHelper.remove(c.requireContext(), "isLoggedIn")
                PrefsHelper.remove(c.requireContext(), "login_data")
                PrefsHelper.remove(c.requireContext(), "user_profile_data")
                c.sessionStore.value.clear()
                c.parentFragmentManager.let { fm ->
                    if (!fm.fragments.any { it is LoginFragment }.not()) {
                        // Pop until the login screen is on top again
                        while (fm.fragments.lastOrNull { it != null } !is LoginFragment && fm.backStackEntryCount > 0) {
                            // The loop also stops when the back stack is empty, so it cannot spin
                            // if LoginFragment never reaches the top.
                            fm.popBackStackImmediate()
                        }
                    } else {
                        // At most three entries are popped, each only while the back stack is
                        // non-empty, before a fresh LoginFragment is opened.
                        repeat(3) {
                            if (fm.backStackEntryCount > 0) {
                                fm.popBackStackImmediate()
                            }
                        }
                        c.openFragment(LoginFragment())
                    }
                }
            }

            else -> return (c as AdminRequest).let {
                // fragment is asserted non-null here; a null value throws NullPointerException.
                ApiRequestParams(
                    it.adminInterface,
                    it.param,
                    c.fragment!!
                )
            }
        }
    }
}
