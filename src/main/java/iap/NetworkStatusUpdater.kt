package iap

import app.zaltedor.android.network.API
import app.zaltedor.android.ui.activities.HomeActivity
import app.login.SettingsFragment
import com.appmysite.baselibrary.model.AMSColorModel
import com.appmysite.baselibrary.utils.CommonUtils
import logging.AppLogger
import app.utils.AppColors

class NetworkStatusUpdater(
    private val kind: Int,
    private val isOnline: Boolean,
    private val fragment: Any?
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Kind 0 runs the optional callback only when offline, and a null callback is
                // skipped.
                if (!isOnline) {
                    @Suppress("UNCHECKED_CAST")
                    val callback = fragment as Function0<Unit>?
                    callback?.invoke()
                }
            }

            else -> {
                val amsColor: AMSColorModel = AppColors.colorModel
                val fragment = fragment as SettingsFragment
                val context = fragment.requireContext()
                // The status is saved before it is read back, so fetchStatus reflects the value
                // just passed in.
                AppColors.saveNetworkStatus(context, isOnline)

                val activity = fragment.requireActivity() as HomeActivity
                val context2 = fragment.requireContext()
                val fetchStatus = AppColors.getNetworkStatus(context2)

                CommonUtils.showLogsError("-------------set network status called----------------")

                // On APPETIZE_BUILD the view model is never updated. Otherwise, a live network
                // check wins and the saved status is used only when no network is detected; for
                // example, no live network with isOnline true still reports online.
                if (!API.APPETIZE_BUILD) {
                    val isOnlineStatus = if (AppLogger.isOnline(activity)) true else fetchStatus
                    val networkViewModel = activity.networkViewModelLazy.value
                    networkViewModel.changestatus(isOnlineStatus)
                }
            }
        }
    }
}
