// Stand-in for the maker's base library com.appmysite.baselibrary.myapps (not served): the list of
// the user's apps as plain rows.
package com.appmysite.baselibrary.myapps

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.appmysite.baselibrary.utils.addText

class AMSMyAppsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** App names to show; a tap goes to onAppClick with the name. */
    var apps: List<String> = emptyList()
    var onAppClick: ((String) -> Unit)? = null

    init { orientation = VERTICAL }

    /** Redraws the list from [apps]. */
    fun onRefreshApps() {
        removeAllViews()
        apps.forEach { name -> addText(name) { onAppClick?.invoke(name) } }
    }
}
