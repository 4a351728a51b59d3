/*
 * Zero-argument action on a CmsPostFragment. Kind 0 pushes a new Callback fragment. Any other kind
 * logs a font update and asks the pages view in the fragment's binding to refresh its fonts.
 */
package app.login;

import app.zaltedor.android.databinding.FragmentPagesDetailBinding;

import kotlin.jvm.functions.Function0;

import logging.AppLogger;
import kotlin.Unit;

public final class FontRefreshAction implements Function0 {
    public final int kind;
    public final CmsPostFragment owner;

    public FontRefreshAction(CmsPostFragment cmsPostFragment, int i) {
        this.kind = i;
        this.owner = cmsPostFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.addFragment(new Callback());
                break;
            default:
                AppLogger.log("[DynamicFontManager] \ud83d\udd14 Font update received in PageDetailFragment");
                ((FragmentPagesDetailBinding) this.owner.getBinding()).custPagesView.refreshFonts();
                break;
        }
        return Unit.INSTANCE;
    }
}
