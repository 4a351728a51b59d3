/*
 * Handles results on the home screen, with actionId choosing how the untyped result is cast and
 * used. Ids 0, 1 and 5 toast it, and id 2 opens a permission editor. Id 3 refreshes session data,
 * and id 4 handles logout times. Any other id drives the language model download.
 */
package app.ui.listeners

import android.content.Intent
import android.widget.Toast

import app.zaltedor.android.network.APIData
import app.zaltedor.android.ui.activities.HomeActivity
import app.login.LoginFragment
import app.utils.AppColors
import utils.SessionManager

import com.appmysite.baselibrary.utils.AMSLanguageUtils

class HomeResultHandler(private val activity: HomeActivity, private val actionId: Int) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (actionId) {
            0 -> {
                // Ids 0, 1 and 5 expect a String; any other type fails the cast.
                Toast.makeText(activity, result as String, Toast.LENGTH_SHORT).show()
            }
            1 -> {
                Toast.makeText(activity, result as String, Toast.LENGTH_SHORT).show()
            }
            2 -> {
                if (result as Boolean) {
                    // The intent targets a fixed activity in another package, and startActivity
                    // throws if that component is absent.
                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                    intent.setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                    )
                    intent.putExtra("extra_pkgname", activity.packageName)
                    activity.startActivity(intent)
                }
            }
            3 -> {
                // The nullable cast lets a null result count as false instead of throwing.
                if (result as Boolean? == true) {
                    activity.sessionStoreLazy.value.refreshEvent.postValue(false)
                    activity.mainLayout?.post(HomePostTask(activity, 0, 0))
                }
            }
            4 -> {
                val logoutTime = result as Long
                // Only a value different from the last one handled goes on
                val changed = synchronized(SessionManager) {
                    // The check and the store happen under one lock, so concurrent calls with the
                    // same time pass only once. For example, 1000 then 1000 refreshes once, while
                    // 1000 then 2000 refreshes twice.
                    if (SessionManager.lastLogoutTime == null || SessionManager.lastLogoutTime != logoutTime) {
                        SessionManager.lastLogoutTime = logoutTime
                        true
                    } else {
                        false
                    }
                }
                if (changed) {
                    activity.sessionStoreLazy.value.refresh()
                    val settings = APIData.instance.getSettingsData(activity)
                    var guestAllowed = false
                    // If the settings or login settings are missing, or the flag is not 1, guests
                    // count as disallowed and LoginFragment opens.
                    if (settings != null) {
                        val loginSettings = settings.general1?.login_settings
                        guestAllowed = loginSettings?.guest_browsing_allowed_bool == 1
                    }
                    if (!guestAllowed) {
                        activity.loadFragment(LoginFragment())
                    }
                }
            }
            5 -> {
                Toast.makeText(activity, result as String, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // A null result skips all language work, but the skip flag is still cleared
                // afterwards.
                if (AppColors.isLanguageEnabled(activity) && result != null) {
                    activity.refreshFloatingView(activity.allAps)
                    if (result as Boolean) {
                        if (!AppColors.skipLanguageDownload) {
                            val localizedText = activity.getString(2131886419)
                            // Results of this download come back through ids 0 and 1 of this
                            // handler, which toast them as strings.
                            AMSLanguageUtils.downloadLanguageStaticModel(localizedText, HomeResultHandler(activity, 0))
                        }
                    } else {
                        val localizedText = activity.getString(2131886418)
                        AMSLanguageUtils.downloadLanguageStaticModel(localizedText, HomeResultHandler(activity, 1))
                    }
                }
                // Cleared on every pass through this branch, so a skip covers only one result.
                AppColors.skipLanguageDownload = false
            }
        }
    }
}
