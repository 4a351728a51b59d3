package repository

import app.zaltedor.android.network.ApiInterface
import prefs.PrefsHelper

/** Repository the factory pairs with MyOrdersViewModel; the backend has no orders endpoint. */
class MyOrdersRepository(val api: ApiInterface) : PrefsHelper()
