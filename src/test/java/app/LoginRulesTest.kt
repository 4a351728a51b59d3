/*
 * Checks how LoginFragment turns the stored settings into its AMSLoginValue: the login form
 * position, the social icon shape and when a cancel button is shown. The single test edits one
 * SettingsResponse in place, and each case opens a fresh login screen through shown, which stores
 * those settings first. The order matters because every check reads whatever the settings hold at
 * that moment, and the offline checks come last because the emptied network state is never put
 * back.
 */
package app

import android.net.ConnectivityManager
import app.login.LoginFragment
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import com.appmysite.baselibrary.login.AMSLoginValue
import com.appmysite.baselibrary.utils.AMSViewUtils.LoginLayoutPosition
import com.appmysite.baselibrary.utils.AMSViewUtils.SocialLoginIconType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LoginFragment's choices from the settings: form position, social icon shape, cancel button. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    @After
    fun stop() = Backend.stop()

    /** Opens one more login screen over [activity] with [settings] as they are now and returns what it shows. */
    private fun shown(activity: HomeActivity, settings: SettingsResponse, exitOnDismiss: Boolean = false): AMSLoginValue {
        // The settings must be stored before the fragment is loaded, since the fragment reads them
        // from the APIData singleton rather than from the argument.
        APIData.getInstance().setSettingsData(settings)
        val login = LoginFragment().apply {
            arguments = android.os.Bundle().apply { putBoolean("iap_app_launch_exit_on_dismiss", exitOnDismiss) }
        }
        activity.loadFragment(login)
        // The waitFor result is not checked here, so a screen that never builds its value fails on
        // the !! below instead.
        AppTest.waitFor { login.loginValue != null }
        return login.loginValue!!
    }

    @Test
    fun layoutIconShapeAndCancelButton() {
        val (activity, _) = LoginTestKit.open()
        // module and login point into this same settings object, so each assignment below changes
        // what the next shown call stores and reads.
        val settings = APIData.getInstance().getSettingsData(activity)!!
        val module = settings.appearance.login_module
        for ((layout, position) in listOf("up" to LoginLayoutPosition.TOP, "down" to LoginLayoutPosition.BOTTOM,
            "bottom" to LoginLayoutPosition.BOTTOM, "center" to LoginLayoutPosition.CENTER, "left" to LoginLayoutPosition.CENTER)) {
            module.login_screen_layout = layout
            // The layout string is the assertion message, so a failure names the value that broke.
            assertEquals(layout, position, shown(activity, settings).layoutPosition)
        }
        for ((shape, type) in listOf("oval" to SocialLoginIconType.OVAL, "square" to SocialLoginIconType.SQUARE,
            "rectangle" to SocialLoginIconType.RECTANGLE, "circle" to SocialLoginIconType.CIRCLE, null to SocialLoginIconType.CIRCLE)) {
            module.login_screen_social_icons_shape = shape
            assertEquals(shape, type, shown(activity, settings).socialIconShape)
        }

        val login = settings.general1.login_settings
        // online: cancel follows guest browsing, a missing flag allowing it; never when exit-on-dismiss
        login.guest_browsing_allowed_bool = 1
        assertEquals(true, shown(activity, settings).isShowCancelButton)
        assertEquals(false, shown(activity, settings, exitOnDismiss = true).isShowCancelButton)
        login.guest_browsing_allowed_bool = 0
        assertEquals(false, shown(activity, settings).isShowCancelButton)
        login.guest_browsing_allowed_bool = null
        assertEquals(true, shown(activity, settings).isShowCancelButton)
        // offline: only with offline mode on
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        settings.general1.enable_offline_mode = 0
        assertEquals(false, shown(activity, settings).isShowCancelButton)
        settings.general1.enable_offline_mode = 1
        assertEquals(true, shown(activity, settings).isShowCancelButton)
    }
}
