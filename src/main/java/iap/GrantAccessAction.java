/*
 * Callback that first runs the supplied NetworkStatusUpdater and then, when finishAll is true,
 * closes every activity in the fragment's task through finishAffinity.
 */
package iap;

import androidx.fragment.app.Fragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import prefs.PrefsHelper;

public final class GrantAccessAction implements Function0 {
    public final Fragment fragment;
    public final boolean finishAll;
    public final NetworkStatusUpdater onDismiss;

    public GrantAccessAction(NetworkStatusUpdater networkStatusUpdater, boolean finishAll, Fragment fragment) {
        this.onDismiss = networkStatusUpdater;
        this.finishAll = finishAll;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        Fragment fragment = this.fragment;
        this.onDismiss.invoke();
        if (this.finishAll) {
            // requireActivity throws if the fragment has no activity; that and any failure from
            // finishAffinity are logged instead of escaping invoke.
            try {
                fragment.requireActivity().finishAffinity();
            } catch (Throwable th) {
                PrefsHelper.logError(th);
            }
        }
        return Unit.INSTANCE;
    }
}
