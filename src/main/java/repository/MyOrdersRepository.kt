package repository

import app.base.SafeApiCall
import app.zaltedor.android.network.ApiInterface
import prefs.PrefsHelper

/** The signed-in user's purchase orders. */
class MyOrdersRepository(val api: ApiInterface) : PrefsHelper() {
    suspend fun getOrders(authorization: String, masterToken: String) = SafeApiCall { api.getOrders(authorization, masterToken) }
}
