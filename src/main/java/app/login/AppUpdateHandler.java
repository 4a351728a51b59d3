/*
 * Receives an AppUpdateInfo from the Play update manager and acts on it according to kind, which
 * is fixed at construction. Kind 0 logs the availability, the version code and whether a flexible
 * update is allowed. It then either starts an immediate update through the splash fragment's
 * intentSenderLauncher or shows the login screen. Any other kind resumes an update that is already
 * running. Each branch returns Unit, so the handler can serve as a Kotlin one-argument function.
 */
package app.login;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import kotlin.jvm.functions.Function1;

import logging.AppLogger;
import kotlin.Unit;

public final class AppUpdateHandler implements Function1 {
    /**
     * Selects the branch in invoke: 0 for the first update check, any other value for resuming an
     * update in progress.
     */
    public final int kind;
    public final AppUpdateManager updateManager;
    public final SplashFragment fragment;

    public AppUpdateHandler(AppUpdateManager appUpdateManager, SplashFragment splashFragment, int i) {
        this.kind = i;
        this.updateManager = appUpdateManager;
        this.fragment = splashFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2;
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) obj;
        switch (this.kind) {
            case 0:
                AppLogger.log("Update " + appUpdateInfo.updateAvailability());
                AppLogger.log("Update code " + appUpdateInfo.availableVersionCode());
                // This log line reports the flexible type, but the decision below checks the
                // immediate type, so a true value here does not by itself mean the flow starts.
                AppLogger.log("Update Allowed " + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                // An available update with the immediate type allowed starts the immediate update
                // flow; in any other case the login screen is shown instead.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    AppLogger.log("Update available");
                    // Only this call allows asset pack deletion; the resume call below builds its
                    // options without it. The flow's result comes back through the fragment's
                    // launcher.
                    this.updateManager.startUpdateFlowForResult(appUpdateInfo, this.fragment.intentSenderLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).setAllowAssetPackDeletion(true).build());
                } else {
                    AppLogger.log("No Update available");
                    this.fragment.showLoginScreen();
                }
                obj2 = Unit.INSTANCE;
                break;
            default:
                // An update already in progress restarts the flow so an interrupted update
                // continues; other states do nothing.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    this.updateManager.startUpdateFlowForResult(appUpdateInfo, this.fragment.intentSenderLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                }
                obj2 = Unit.INSTANCE;
                break;
        }
        return obj2;
    }
}
