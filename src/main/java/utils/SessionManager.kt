package utils

import androidx.lifecycle.MutableLiveData

/** Session-wide events: a 401 reply posts its time to [logoutEvent]; [lastLogoutTime] is the last one handled. */
object SessionManager {
    /**
     * LiveData hands the latest time to each new observer.
     */
    val logoutEvent = MutableLiveData<Long>()
    var lastLogoutTime: Long? = null
}
