// Stand-in for the maker's base library com.appmysite.baselibrary.utils.AMSColorUtils (not served):
// the library-wide RTL and offline-mode flags.
package com.appmysite.baselibrary.utils

object AMSColorUtils {
    /** Right-to-left layout flag the app keeps in step with its locale. */
    var isRtl = false
        private set

    /** Set by the app when the user turns offline mode on or off. */
    var offlineMode = false

    fun setRTL(rtl: Boolean) { isRtl = rtl }

    fun isOfflineModeEnabled(): Boolean = offlineMode
}
