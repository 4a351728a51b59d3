// Stand-in for the maker's base library com.appmysite.baselibrary.posts tag list view (not served): one
// tappable row per paged tag or category; a tap goes to onTagClick with the item's id and name.
package com.appmysite.baselibrary.posts

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.paging.compose.LazyPagingItems
import com.appmysite.baselibrary.utils.addText

class AMSTagsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** Told the tapped item's id, name and the tagType the list was built with. */
    var onTagClick: ((id: String, name: String, tagType: String?) -> Unit)? = null

    init { orientation = VERTICAL }

    /**
     * Shows the loaded [items] (AMSFilterModel items by name, others by toString()). Called from a
     * composition, so it is called again as more pages arrive.
     */
    fun createTagPagingListView(items: LazyPagingItems<*>, tagType: String?) {
        removeAllViews()
        for (i in 0 until items.itemCount) {
            val item = items[i] ?: continue
            val id = (item as? AMSFilterModel)?.itemId ?: ""
            val name = (item as? AMSFilterModel)?.itemName ?: item.toString()
            addText(name) { onTagClick?.invoke(id, name, tagType) }
        }
    }
}
