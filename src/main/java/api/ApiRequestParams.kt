package api

import androidx.fragment.app.Fragment

/** The parameters [app.login.TargetAction] builds from an [repository.AdminRequest] for the admin API call. */
class ApiRequestParams(val adminInterface: Any?, val param: Any?, val fragment: Fragment)
