package repository

import app.zaltedor.android.network.ApiInterface
import prefs.PrefsHelper

/** Repository the factory pairs with ProfileViewModel. */
class ProfileRepository(val api: ApiInterface) : PrefsHelper()
