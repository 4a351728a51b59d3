/*
 * Action on a SettingsFragment chosen by kind. Kind 0 opens FeatureFragment, 1 opens a
 * PostFragment, 2 opens MenuFragment, and any other value runs the restore-purchase handler.
 */
package app.login;

import android.os.Bundle;

import app.zaltedor.android.network.API;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class NavigationAction implements Function0 {
    public final int kind;
    public final SettingsFragment owner;

    public NavigationAction(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.owner = settingsFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.addFragment(new FeatureFragment());
                break;
            case 1:
                PostFragment postFragment = new PostFragment();
                Bundle bundle = new Bundle();
                // The opened PostFragment always gets FROM_BOTTOM set to false.
                bundle.putBoolean(API.INSTANCE.getFROM_BOTTOM(), false);
                // An empty chatLinkText leaves the title key out of the bundle; a non-empty one is
                // passed as the post title.
                if (this.owner.chatLinkText.length() > 0) {
                    bundle.putString(API.INSTANCE.getPOST_TITLE(), this.owner.chatLinkText);
                }
                postFragment.setArguments(bundle);
                this.owner.addFragment(postFragment);
                break;
            case 2:
                this.owner.addFragment(new MenuFragment());
                break;
            default:
                this.owner.onRestorePurchaseClicked();
                break;
        }
        return Unit.INSTANCE;
    }
}
