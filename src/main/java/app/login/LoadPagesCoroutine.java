/*
 * Coroutine that passes a fetched GetAllPagesResponseList to the BlogListFragment's
 * PostListViewModel. It does so by launching a FetchPagesCoroutine in the view model's scope. That
 * work therefore follows the view model's lifecycle, not the scope that runs this coroutine.
 */
package app.login;

import androidx.lifecycle.ViewModelKt;

import app.zaltedor.android.network.response.GetAllPagesResponseList;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import kotlin.Unit;
import viewmodel.FetchPagesCoroutine;
import viewmodel.PostListViewModel;

public final class LoadPagesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlogListFragment fragment;
    public final GetAllPagesResponseList response;

    public LoadPagesCoroutine(BlogListFragment blogListFragment, GetAllPagesResponseList getAllPagesResponseList, Continuation continuation) {
        super(2, continuation);
        this.fragment = blogListFragment;
        this.response = getAllPagesResponseList;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies both captured values into the new instance; the receiver argument is unused.
        return new LoadPagesCoroutine(this.fragment, this.response, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((LoadPagesCoroutine) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failure delivered as the resume value before launching anything.
        ResultKt.throwOnFailure(obj);
        PostListViewModel viewModel = (PostListViewModel) this.fragment.getViewModel();
        // launch returns at once, so this coroutine finishes with Unit without waiting for the
        // fetch to complete.
        BuildersKt.launch(ViewModelKt.getViewModelScope(viewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FetchPagesCoroutine(viewModel, this.response, null));
        return Unit.INSTANCE;
    }
}
