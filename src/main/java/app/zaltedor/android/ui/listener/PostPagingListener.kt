package app.zaltedor.android.ui.listener

import app.zaltedor.android.network.models.ValueListFilter
import app.zaltedor.android.network.response.GetAllPagesResponseList

/** What the post-list view model tells the screen that started a load. */
interface PostPagingListener {
    /**
     * Every member has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    fun onPageLoaded(page: GetAllPagesResponseList) {}
    fun getPostResponse() {}
    fun clearSession() {}
    fun onFilterApplied(queryParams: ValueListFilter) {}
}
