// Stand-in for the maker's base library bottom bar (not served): a LinearLayout of the buttons the
// app adds, with the selected one highlighted.
package com.appmysite.baselibrary.bottombar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class AMSBottomBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** Marks child [index] selected and dims the others. */
    fun updateButtonUI(index: Int) {
        for (i in 0 until childCount) getChildAt(i).apply {
            isSelected = i == index
            alpha = if (i == index) 1f else 0.6f
        }
    }
}
