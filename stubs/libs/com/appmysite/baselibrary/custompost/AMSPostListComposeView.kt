// Stand-in for the maker's base library com.appmysite.baselibrary.custompost.AMSPostListComposeView
// (not served): a plain vertical list of the submitted PagingData's posts, each row a title (tap ->
// onItemPostClick) and a bookmark star (tap -> onBookmarkClicked), under an optional Filter control
// (tap -> onFilterClicked).
package com.appmysite.baselibrary.custompost

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.appmysite.baselibrary.utils.addText
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers

class AMSPostListComposeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: AMSPostListListener? = null
    private var isGrid = false
    private var showEmpty = false
    private val removedIds = mutableSetOf<String>()
    private val presenter = object : PagingDataPresenter<AMSPostListValue>(Dispatchers.Main) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<AMSPostListValue>) {}
    }

    init {
        orientation = VERTICAL
        presenter.addOnPagesUpdatedListener { render() }
        views[this] = Unit
    }

    private var title: String? = null
    /** Shows the Filter control above the posts. */
    var isFilterEnabled = false

    /** Sets the listener and tells it the list is drawn vertically. */
    fun setListener(listener: AMSPostListListener?) {
        this.listener = listener
        listener?.getAdapterType(true)
    }

    /** A heading shown above the posts. */
    fun setTitle(title: String) {
        this.title = title
        render()
    }

    /** Shows [data] as a list; suspends while the data keeps loading, like a paging adapter. */
    suspend fun updateListView(data: PagingData<AMSPostListValue>) {
        isGrid = false
        presenter.collectFrom(data)
    }

    /** Same as [updateListView]; the plain stand-in draws the grid as a list. */
    suspend fun updateGridView(data: PagingData<AMSPostListValue>) {
        isGrid = true
        presenter.collectFrom(data)
    }

    fun removeItemById(postId: String) {
        removedIds.add(postId)
        render()
    }

    fun showEmptyBookmark() {
        showEmpty = true
        render()
    }

    /** Reports the number of posts shown to the listener. */
    fun refreshCountFromAdapter() { listener?.onPageCountChanged(visibleItems().size) }

    private fun visibleItems() = presenter.snapshot().items.filter { it.itemId !in removedIds }

    private fun render() {
        removeAllViews()
        title?.let { addText(it) }
        if (isFilterEnabled) addText("Filter") { listener?.onFilterClicked() }
        val items = visibleItems()
        if (items.isEmpty() && showEmpty) addText("No bookmarks")
        if (presenter.size > 0) presenter[presenter.size - 1] // lets the pager load the next page
        items.forEach { item ->
            val id = item.itemId ?: ""
            val row = LinearLayout(context)
            row.addText(item.title) { listener?.onItemPostClick(item) }
            val marked = id in bookmarkIds
            row.addText(if (marked) "★" else "☆") { listener?.onBookmarkClicked(id, !marked) {} }
            addView(row)
        }
    }

    companion object {
        private var bookmarkIds: List<String> = emptyList()
        private val views = WeakHashMap<AMSPostListComposeView, Unit>()

        /** Sets the bookmarked post ids and redraws every post list. */
        fun triggerBookmarkUpdateString(ids: List<String>) {
            bookmarkIds = ArrayList(ids)
            views.keys.toList().forEach { it.render() }
        }
    }
}
