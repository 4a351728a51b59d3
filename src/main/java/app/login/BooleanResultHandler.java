/*
 * Handles a boolean result for a CmsPostFragment. It passes the result to the stored callback,
 * saves the selection list on the fragment's PostListViewModel, refreshes the bookmark state model
 * and emits Unit on its updateEvent. Both kinds run these same steps.
 */
package app.login;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

import viewmodel.PostListViewModel;
import kotlin.Unit;

public final class BooleanResultHandler implements Function1 {
    public final int kind;
    public final Function1 onResult;
    public final CmsPostFragment fragment;
    public final ArrayList selection;

    public BooleanResultHandler(Function1 function1, CmsPostFragment cmsPostFragment, ArrayList arrayList, int i) {
        this.kind = i;
        this.onResult = function1;
        this.fragment = cmsPostFragment;
        this.selection = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The callback runs first, before the selection is stored and observers are
                // notified; a null argument fails here on unboxing.
                this.onResult.invoke(Boolean.valueOf(((Boolean) obj).booleanValue()));
                ((PostListViewModel) this.fragment.getViewModel()).selection = this.selection;
                this.fragment.getBookmarkStateModel().refresh();
                // Emitting Unit after refresh means observers of updateEvent see the refreshed
                // state.
                this.fragment.getBookmarkStateModel().updateEvent.setValue(Unit.INSTANCE);
                break;
            default:
                this.onResult.invoke(Boolean.valueOf(((Boolean) obj).booleanValue()));
                ((PostListViewModel) this.fragment.getViewModel()).selection = this.selection;
                this.fragment.getBookmarkStateModel().refresh();
                this.fragment.getBookmarkStateModel().updateEvent.setValue(Unit.INSTANCE);
                break;
        }
        return Unit.INSTANCE;
    }
}
