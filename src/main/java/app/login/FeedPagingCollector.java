/*
 * Flow collector that passes each PagingData emission to the owning BlogListFragment's
 * postListView. Kind 0 updates the grid and kind 1 the list; any other kind updates the grid and
 * logs a refresh line. When postListView is null the data is dropped and Unit is returned.
 * Otherwise a COROUTINE_SUSPENDED result from the view is passed back, so the collecting coroutine
 * suspends until the view finishes.
 */
package app.login;

import androidx.paging.PagingData;

import com.appmysite.baselibrary.custompost.AMSPostListComposeView;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import logging.AppLogger;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class FeedPagingCollector implements FlowCollector {
    public final int kind;
    public final BlogListFragment owner;

    public FeedPagingCollector(BlogListFragment blogListFragment, int i) {
        this.kind = i;
        this.owner = blogListFragment;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                PagingData pagingData = (PagingData) obj;
                AppLogger.log("submit Data called");
                // The view is read on each emission, so a view set or cleared later takes effect
                // with the next page.
                AMSPostListComposeView aMSPostListComposeView = this.owner.postListView;
                Object result = Unit.INSTANCE;
                if (aMSPostListComposeView != null) {
                    Object updated = aMSPostListComposeView.updateGridView(pagingData, continuation);
                    // Only the suspension marker is passed on; a completed update still returns
                    // Unit, so the view's own return value is never surfaced.
                    if (updated == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        result = updated;
                    }
                }
                return result;
            case 1:
                PagingData pagingData2 = (PagingData) obj;
                AMSPostListComposeView aMSPostListComposeView2 = this.owner.postListView;
                Object result2 = Unit.INSTANCE;
                if (aMSPostListComposeView2 != null) {
                    // Same steps as kind 0 but feeding the list layout, and without a log line.
                    Object updated2 = aMSPostListComposeView2.updateListView(pagingData2, continuation);
                    if (updated2 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        result2 = updated2;
                    }
                }
                return result2;
            default:
                PagingData pagingData3 = (PagingData) obj;
                AppLogger.log("submit Data called refresh");
                AMSPostListComposeView aMSPostListComposeView3 = this.owner.postListView;
                Object result3 = Unit.INSTANCE;
                if (aMSPostListComposeView3 != null) {
                    Object updated3 = aMSPostListComposeView3.updateGridView(pagingData3, continuation);
                    if (updated3 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        result3 = updated3;
                    }
                }
                return result3;
        }
    }
}
