/*
 * Collects the owner's view-model flow with a FeedPagingCollector given 1.
 */
package app.login

class EventCollector(private val owner: BlogListFragment) {
    suspend fun collect() {
        owner.viewModel.flow.collect(
            FeedPagingCollector(owner, 1)
        )
    }
}
