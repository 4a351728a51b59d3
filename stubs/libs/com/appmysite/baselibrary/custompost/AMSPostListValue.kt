// Stand-in for the maker's base library com.appmysite.baselibrary.custompost (not served): one post of
// a post list, and the listener the post list views report to.
package com.appmysite.baselibrary.custompost

import com.appmysite.baselibrary.custompages.AMSPageListValue
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener

class AMSPostListValue {
    var itemId: String? = null
    var title: String? = null
}

interface AMSPostListListener : AMSTitleBarListener {
    fun onItemPostClick(positionItem: AMSPostListValue) {}
    fun onItemClickedPageDetail(itemId: AMSPostListValue) {}
    fun onItemClickedPageDetail(itemId: AMSPostListValue, isBookmarked: Boolean, position: Int) {}
    fun onItemClick(positionItem: AMSPageListValue) {}
    /** The bookmark toggle of a post; [completion] gets whether the server accepted the change. */
    fun onBookmarkClicked(postId: String, isBookmarked: Boolean, completion: (Boolean) -> Unit) {}
    fun onPageCountChanged(totalCount: Int?) {}
    fun getAdapterType(isVertical: Boolean) {}
    fun onRefreshButtonClick() {}
    fun onFilterClicked() {}
    fun onSortingClicked() {}
}
