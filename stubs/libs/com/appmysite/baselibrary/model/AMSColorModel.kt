// Stand-in for the maker's base library com.appmysite.baselibrary.model.AMSColorModel (not served):
// a colour setting as a list of colour stops (one stop for a plain colour, more for a gradient).
package com.appmysite.baselibrary.model

class AMSColorModel(var colorList: List<AMSColorItem>? = null) {
    /** The first stop as an ARGB int, or null when there is none. */
    fun firstColor(): Int? = colorList?.firstOrNull()?.color
}

/** One colour stop as an ARGB int. */
class AMSColorItem(var color: Int)
