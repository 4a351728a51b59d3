/*
 * Zero-argument action whose behaviour depends on kind. Kind 0 and the default forward a bookmark
 * click to the owning CmsPostFragment or BlogListFragment, holding that fragment's bookmarkPending
 * true for the length of the call. Kind 1, set only by the four-argument constructor, opens a
 * BlogListFragment filtered by the stored id list. The owner field is typed BaseFragment and cast
 * in each branch, so the constructor and kind must match the owner's real type.
 */
package app.login;

import android.os.Bundle;

import app.base.BaseFragment;
import app.zaltedor.android.network.API;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class BookmarkAction implements Function0 {
    public final int kind;
    public final BaseFragment owner;
    public final String text;
    /**
     * For kind 1 this chooses the bundle key: true stores the ids under the category key, false
     * under the tag key.
     */
    public final boolean flag;
    /**
     * Holds a Function1 callback for the bookmark kinds and an ArrayList of ids for kind 1; invoke
     * casts it to match.
     */
    public final Object extra;

    public BookmarkAction(BaseFragment baseFragment, String str, boolean z, Function1 function1, int i) {
        this.kind = i;
        this.owner = baseFragment;
        this.text = str;
        this.flag = z;
        this.extra = function1;
    }

    /**
     * Always yields kind 1, so the owner here is the CmsPostFragment that receives the new list
     * fragment.
     */
    public BookmarkAction(boolean z, ArrayList arrayList, String str, CmsPostFragment cmsPostFragment) {
        this.kind = 1;
        this.flag = z;
        this.extra = arrayList;
        this.text = str;
        this.owner = cmsPostFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String str = this.text;
                boolean z = this.flag;
                Function1 function1 = (Function1) this.extra;
                CmsPostFragment cmsPostFragment = (CmsPostFragment) this.owner;
                // The flag is set before the call and cleared in finally, so it returns to false
                // even if onBookmarkClicked throws.
                cmsPostFragment.bookmarkPending = true;
                try {
                    cmsPostFragment.onBookmarkClicked(str, z, function1);
                } finally {
                    cmsPostFragment.bookmarkPending = false;
                }
                break;
            case 1:
                BlogListFragment blogListFragment = new BlogListFragment();
                Bundle bundle = new Bundle();
                ArrayList selection = (ArrayList) this.extra;
                if (this.flag) {
                    bundle.putStringArrayList(API.INSTANCE.getCATEGORY_ID(), selection);
                } else {
                    bundle.putStringArrayList(API.INSTANCE.getTAG_ID(), selection);
                }
                // The stored text becomes the title argument of the opened list.
                bundle.putString(API.INSTANCE.getPOST_TITLE(), this.text);
                blogListFragment.setArguments(bundle);
                ((CmsPostFragment) this.owner).addFragment(blogListFragment);
                break;
            default:
                String str2 = this.text;
                boolean z2 = this.flag;
                Function1 function12 = (Function1) this.extra;
                BlogListFragment blogListFragment2 = (BlogListFragment) this.owner;
                blogListFragment2.bookmarkPending = true;
                try {
                    blogListFragment2.onBookmarkClicked(str2, z2, function12);
                } finally {
                    blogListFragment2.bookmarkPending = false;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
