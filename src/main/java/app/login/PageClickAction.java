/*
 * Action that opens a page item through BlogFragment.openPage. Every kind makes the same call with
 * the stored item, so kind does not change behaviour.
 */
package app.login;

import com.appmysite.baselibrary.custompages.AMSPageListValue;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class PageClickAction implements Function0 {
    public final int kind;
    public final BlogFragment fragment;
    public final AMSPageListValue item;

    public PageClickAction(BlogFragment blogFragment, AMSPageListValue aMSPageListValue, int i) {
        this.kind = i;
        this.fragment = blogFragment;
        this.item = aMSPageListValue;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.fragment.openPage(this.item);
                break;
            case 1:
                this.fragment.openPage(this.item);
                break;
            default:
                this.fragment.openPage(this.item);
                break;
        }
        return Unit.INSTANCE;
    }
}
