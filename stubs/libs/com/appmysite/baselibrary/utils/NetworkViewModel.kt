// Stand-in for the maker's base library com.appmysite.baselibrary.utils.NetworkViewModel (not served):
// an activity-scoped holder of the online/offline status.
package com.appmysite.baselibrary.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NetworkViewModel : ViewModel() {
    private val connection = MutableLiveData<Boolean>()

    fun getNetworkConnection(): LiveData<Boolean>? = connection

    fun changestatus(isOnline: Boolean) { connection.value = isOnline }
}
