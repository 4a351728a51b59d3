/*
 * Composable content lambda taking a Composer and a changed-flags int. Kind 0 draws order details
 * from an AMSIapOrderDetailsValue target. Any other kind collects the PostTagsFragment view
 * model's paging flow as LazyPagingItems and hands it, with the fragment's tagType, to the tag
 * list view in the binding. Both branches skip when their input is unchanged, and they emit trace
 * events only while tracing is active.
 */
package app.login;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.paging.compose.LazyPagingItems;
import androidx.paging.compose.LazyPagingItemsKt;

import app.zaltedor.android.databinding.FragmentPostTagsComposeBinding;

import com.appmysite.baselibrary.order.AMSIapOrderDetailsComposeViewKt;
import com.appmysite.baselibrary.order.AMSIapOrderDetailsValue;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;
import viewmodel.PostListViewModel;

public final class ComposeContent implements Function2 {
    public final int kind;
    /**
     * Either an AMSIapOrderDetailsValue or a PostTagsFragment, depending on kind; invoke casts it
     * without checking.
     */
    public final Object target;

    public ComposeContent(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(final Object obj, final Object obj2) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                int iIntValue = ((Number) obj2).intValue();
                // When the low two bits of the flags equal 2, the input is unchanged; if the
                // composer also allows skipping, skipToGroupEnd keeps the previous output instead
                // of recomposing.
                if ((iIntValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1212762978, iIntValue, -1, "app.zaltedor.android.ui.fragments.IapOrderDetailsFragment.onViewCreated.<anonymous>.<anonymous> (IapOrderDetailsFragment.kt:62)");
                    }
                    // The value's stability flag is passed as the changed mask for this call.
                    AMSIapOrderDetailsComposeViewKt.AMSIapOrderDetails((AMSIapOrderDetailsValue) this.target, composer, AMSIapOrderDetailsValue.$stable);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                int iIntValue2 = ((Number) obj2).intValue();
                // The same skip test as kind 0, with the condition inverted so that the work comes
                // first.
                if ((iIntValue2 & 3) != 2 || !composer2.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1741609455, iIntValue2, -1, "app.zaltedor.android.ui.fragments.PostTagsComposeFragment.createTagListView.<anonymous> (PostTagsComposeFragment.kt:310)");
                    }
                    PostTagsFragment postTagsFragment = (PostTagsFragment) this.target;
                    // Collecting inside composition means each new page emitted by pagingData
                    // recomposes this view.
                    LazyPagingItems lazyPagingItemsCollectAsLazyPagingItems = LazyPagingItemsKt.collectAsLazyPagingItems(((PostListViewModel) postTagsFragment.getViewModel()).pagingData, null, composer2, 0, 1);
                    ((FragmentPostTagsComposeBinding) postTagsFragment.getBinding()).custAllTagsView.createTagPagingListView(lazyPagingItemsCollectAsLazyPagingItems, postTagsFragment.tagType);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
