package viewmodel

import app.zaltedor.android.network.response.GetAllPagesResponseList
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body (scope, continuation) that loads the post list of [viewModel] for the list
 * screen showing [response]; the request itself is built from the view model's query fields.
 */
class FetchPagesCoroutine(
    val viewModel: PostListViewModel,
    val response: GetAllPagesResponseList?,
    completion: Continuation<*>?
) : Function2<CoroutineScope, Continuation<in Unit>, Any?> {
    /**
     * Runs fetchPosts on this continuation without dispatching; returns COROUTINE_SUSPENDED if the
     * request suspends, otherwise fetchPosts's result.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? =
        suspend { viewModel.fetchPosts() }.startCoroutineUninterceptedOrReturn(continuation)
}
