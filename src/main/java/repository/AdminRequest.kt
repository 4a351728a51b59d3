package repository

import androidx.fragment.app.Fragment

/** A request of the demo admin flow: the admin API, its parameter and the screen that asked. */
class AdminRequest(val adminInterface: Any?, val param: Any?, val fragment: Fragment?)
