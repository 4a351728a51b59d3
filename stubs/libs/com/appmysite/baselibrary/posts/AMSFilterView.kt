// Stand-in for the maker's base library com.appmysite.baselibrary.posts filter views (not served): a
// list of filter groups (name and selected count) with Apply and Clear buttons; taps go to
// AMSFilterMainListListener.
package com.appmysite.baselibrary.posts

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.appmysite.baselibrary.utils.addButton
import com.appmysite.baselibrary.utils.addText

interface AMSFilterMainListListener {
    fun onItemListClick(itemModel: AMSFilterModel, isSelected: Boolean)
    fun onApplyClick(modelList: List<AMSFilterModel>)
    fun onClearClick()
}

/** Search-bar events of the filter screens. */
interface AMSFilterComposeListener {
    fun onSearchBarClicked() {}
    fun onSearchFinished(searchValue: String?) {}
    fun onSearchClearClicked() {}
}

class AMSFilterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: AMSFilterMainListListener? = null

    init { orientation = VERTICAL }

    fun setFilterListener(listener: AMSFilterMainListListener) { this.listener = listener }

    /** Shows [groups]; a group whose id is in [selectedIds] is marked selected when tapped. */
    fun loadData(groups: List<AMSFilterModel>, selectedIds: ArrayList<String>) {
        removeAllViews()
        for (group in groups) {
            val count = if (group.size > 0) " (${group.size})" else ""
            addText("${group.itemName ?: ""}$count") { listener?.onItemListClick(group, group.itemId in selectedIds) }
        }
        addButton("Apply") { listener?.onApplyClick(groups) }
        addButton("Clear") { listener?.onClearClick() }
    }
}
