// Stand-in for the maker's base library com.appmysite.baselibrary.viewFragment (not served).
package com.appmysite.baselibrary.viewFragment

/** Told when a fragment becomes visible again after the one above it closed. */
interface OnSubFragmentVisibleListener {
    fun onVisibleAgain()
}
