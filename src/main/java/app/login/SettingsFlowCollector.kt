/*
 * Suspends while every value of the fragment's paging flow is passed to a PostPagingCollector.
 */
package app.login

class SettingsFlowCollector(val fragment: BookmarkFragment) {
    suspend fun collectPagingFlow() {
        fragment.viewModel.pagingFlow.collect(PostPagingCollector(fragment, 2))
    }
}
