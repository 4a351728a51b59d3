/*
 * Collects the owner's view-model flow with a FeedPagingCollector given 0.
 */
package app.login

class StateCollector(private val owner: BlogListFragment) {
    suspend fun collect() {
        owner.viewModel.flow.collect(FeedPagingCollector(owner, 0))
    }
}
