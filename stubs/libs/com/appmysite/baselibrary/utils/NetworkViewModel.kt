// Stand-in for the maker's base library com.appmysite.baselibrary.utils.NetworkViewModel (not served):
// an activity-scoped holder of the online/offline status.
package com.appmysite.baselibrary.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

class NetworkViewModel : ViewModel() {
    private val connection = MutableLiveData<Boolean>()

    /** A view of the status per caller, so each screen may observe it with its own lifecycle. */
    fun getNetworkConnection(): LiveData<Boolean>? = connection.map { it }

    fun changestatus(isOnline: Boolean) { connection.value = isOnline }
}
