/*
 * Action that adds a page item's title to a title list through BlogFragment.addTitle. All three
 * kinds run identical steps, so kind does not change the result.
 */
package app.login;

import com.appmysite.baselibrary.custompages.AMSPageListValue;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ItemTitleAction implements Function0 {
    public final int kind;
    public final BlogFragment fragment;
    /**
     * The same list reference is handed to addTitle on every call, so repeated invocations all act
     * on one list.
     */
    public final ArrayList titles;
    /**
     * Read only at invoke time, so the title used is whatever the item holds when the action runs.
     */
    public final AMSPageListValue item;

    public ItemTitleAction(BlogFragment blogFragment, ArrayList arrayList, AMSPageListValue aMSPageListValue, int i) {
        this.kind = i;
        this.fragment = blogFragment;
        this.titles = arrayList;
        this.item = aMSPageListValue;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String itemTitle = this.item.getItemTitle();
                // A missing title becomes the empty string, so addTitle never receives null from
                // this action.
                if (itemTitle == null) {
                    itemTitle = "";
                }
                this.fragment.addTitle(this.titles, itemTitle);
                break;
            case 1:
                String itemTitle2 = this.item.getItemTitle();
                if (itemTitle2 == null) {
                    itemTitle2 = "";
                }
                this.fragment.addTitle(this.titles, itemTitle2);
                break;
            default:
                String itemTitle3 = this.item.getItemTitle();
                if (itemTitle3 == null) {
                    itemTitle3 = "";
                }
                this.fragment.addTitle(this.titles, itemTitle3);
                break;
        }
        return Unit.INSTANCE;
    }
}
