/*
 * Opens a new CmsPostFragment for a custom-page item's target and adds it through the current
 * fragment. Kind 0 passes the target as a page id. Any other kind passes it as a post id and also
 * sets the FROM_POST flag.
 */
package app.login;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.zaltedor.android.network.API;

import com.appmysite.baselibrary.custompages.AMSCustomPagesValue;

import kotlin.jvm.functions.Function0;

import logging.AppLogger;
import kotlin.Unit;

public final class OpenTargetAction implements Function0 {
    public final int kind;
    public final AMSCustomPagesValue item;
    public final CmsPostFragment fragment;

    public OpenTargetAction(AMSCustomPagesValue aMSCustomPagesValue, CmsPostFragment cmsPostFragment, int i) {
        this.kind = i;
        this.item = aMSCustomPagesValue;
        this.fragment = cmsPostFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AppLogger.log("button clicked");
                Fragment page = new CmsPostFragment();
                Bundle bundle = new Bundle();
                // The target string is stored as it is under the page id key.
                bundle.putString(API.INSTANCE.getPAGE_ID(), this.item.getTarget());
                page.setArguments(bundle);
                this.fragment.addFragment(page);
                break;
            default:
                AppLogger.log("post button clicked");
                Fragment page2 = new CmsPostFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString(API.INSTANCE.getPOST_ID(), this.item.getTarget());
                // Only the post branch sets this flag; the page branch leaves the key absent.
                bundle2.putBoolean(API.INSTANCE.getFROM_POST(), true);
                page2.setArguments(bundle2);
                this.fragment.addFragment(page2);
                break;
        }
        return Unit.INSTANCE;
    }
}
