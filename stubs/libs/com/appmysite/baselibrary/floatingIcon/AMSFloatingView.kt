// Stand-in for the maker's base library com.appmysite.baselibrary.floatingIcon.AMSFloatingView (not
// served): the floating "all apps" button, a plain tappable view.
package com.appmysite.baselibrary.floatingIcon

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class AMSFloatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {
    init {
        if (text.isNullOrEmpty()) text = "⊞"
        isClickable = true
    }
}
