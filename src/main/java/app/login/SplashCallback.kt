/*
 * Routes one splash result by its kind. Kind 1 stores successful settings in APIData, keeps them
 * in the fragment's result holder and hands them to the fragment, and any other result goes home.
 * Kind 2 either navigates or retries the language download. Kind 3 saves the profile as JSON.
 * Every other kind goes home only when the result is exactly true.
 */
package app.login

import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import com.google.gson.Gson
import prefs.PrefsHelper

/**
 * Splash screen results by kind: 1 settings, 2 languages to download, 3 the user's profile,
 * 0 and 11 the outcome of applying a language.
 */
class SplashCallback(val fragment: SplashFragment, val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (kind) {
            1 -> {
                // The safe casts turn a failure, a null or a success carrying another type into
                // null, so all of these take the home path.
                val settings = (result as? Resource.Success<*>)?.value as? SettingsResponse
                if (settings == null) {
                    fragment.postNavigateToHome()
                    return
                }
                // Also cached under "settingsData" for offline starts.
                APIData.getInstance().setSettingsData(settings)
                APIData.getInstance().setImageResources(settings)
                // Kept before handleSettingsResponse because kind 2 later reads these settings
                // back for its download retry.
                fragment.resultHolder.settings = settings
                fragment.handleSettingsResponse(settings)
            }
            2 -> {
                val languages = result as ArrayList<String>
                // An empty list means nothing is left to download. Otherwise the retry starts
                // again at index 0.
                if (languages.isEmpty()) fragment.navigateIfAttached()
                else fragment.retryLanguageDownload(0, languages, fragment.resultHolder.settings)
            }
            3 -> if (result is Resource.Success<*>) {
                // Only a success is saved, so a failed profile call leaves the stored
                // "user_profile_data" as it was.
                PrefsHelper.put(Gson().toJson(result.value), "user_profile_data", fragment.requireContext())
            }
            else -> if (result == true) fragment.postNavigateToHome()
        }
    }
}
