/*
 * Runs the splash screen: it checks Play for a flexible in-app update on resume, decides between
 * sending the user to AuthActivity and starting a session, and syncs locally stored bookmark
 * changes for a logged-in user. setupSession stores the master token and then picks cached
 * settings, a settings refresh, a fresh load or a delayed navigation. It then observes the view
 * model's splashSettings, languageResult and loginResult through SplashCallback.
 * handleSettingsResponse and applyLanguage apply the default and selected language, the locale and
 * the RTL flags before navigation. Navigation goes through navigateToHome, which adds
 * OnboardingFragment marked as coming from splash.
 */
package app.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewbinding.ViewBinding
import app.base.BaseFragment
import app.zaltedor.android.MainActivity
import app.zaltedor.android.MainApplication
import app.zaltedor.android.databinding.FragmentSplashBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.AuthActivity
import app.ui.listeners.ResultObserver
import com.appmysite.baselibrary.utils.AMSColorUtils
import com.appmysite.baselibrary.utils.AMSLanguageUtils
import com.appmysite.baselibrary.utils.CommonUtils
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import app.state.ResultHolder
import java.util.Locale
import app.utils.AppColors
import logging.AppLogger
import app.repository.WebViewPresenter
import viewmodel.PostListViewModel
import prefs.PrefsHelper

class SplashFragment : BaseFragment<PostListViewModel, FragmentSplashBinding, WebViewPresenter>() {

    /**
     * Computed once when the fragment is constructed; when it is false, onResume skips the update
     * check entirely.
     */
    val notAppetizeBuild = !API.APPETIZE_BUILD

    val resultHolder = ResultHolder()

    override fun getViewModelClass(): Class<PostListViewModel> =
        PostListViewModel::class.java

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentSplashBinding = FragmentSplashBinding.inflate(inflater, container, false)

    /**
     * Builds the presenter over the API interface made by remoteDataSource, plus the base
     * fragment's database and network manager.
     */
    override fun createRepository(): WebViewPresenter {
        return WebViewPresenter(
            apiInterface = remoteDataSource.buildApi(
                ApiInterface::class.java
            ),
            db = database, networkManager = networkManager)
    }

    override fun initialize() {
        AppLogger.log("Inside Splash Fragment")
        AppLogger.setEnvironment(API.AMS_ENVIRONMENT);

    }

    /**
     * Registered as a field so that registration happens during construction, as the Activity
     * Result API requires; the result of the update flow is ignored.
     */
    @JvmField val intentSenderLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { _ ->
    }


    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the update info is fetched again each time; only an available
        // update that allows the FLEXIBLE type starts the flow.
        if (notAppetizeBuild) {
            val appUpdateManager = AppUpdateManagerFactory.create(requireContext())
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        intentSenderLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
                            .build()
                    )
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Previously saved client credentials; the checks below treat an empty value or "0" as not
        // stored.
        val storedClientId = PrefsHelper.get("client_id", requireContext())
        val storedClientSecret = PrefsHelper.get("client_secret", requireContext())
        // True only when the arguments contain FromSkip set to true; a missing bundle or key gives
        // false.
        val fromSkip = arguments?.takeIf { it.containsKey("FromSkip") }?.getBoolean("FromSkip") ?: false

        // Demo builds need an admin token (unless the user skipped) and stored client credentials
        // before a session starts; any gap opens AuthActivity and finishes this activity.
        if (API.IS_DEMO) {
            val prefs = (requireActivity().application as MainApplication)
                .sharedPreferences()

            val rawToken = prefs.getString("admin_token", "")
            // A null stored token becomes an empty string, so the isEmpty check below treats it as
            // missing.
            API.AMSAdminToken = rawToken ?: ""

            when {
                // Order matters: a skip bypasses only the token check, not the credential check
                // that follows.
                API.AMSAdminToken.isEmpty() && !fromSkip -> {
                    startActivity(Intent(requireContext(), AuthActivity::class.java))
                    requireActivity().finish()
                }
                storedClientId.isEmpty() || storedClientId == "0" ||
                        storedClientSecret.isEmpty() || storedClientSecret == "0" -> {
                    startActivity(Intent(requireContext(), AuthActivity::class.java))
                    requireActivity().finish()
                }
                else -> {
                    // Stored credentials are copied into the global API fields before setupSession
                    // runs.
                    API.AMS_CLIENT_ID = storedClientId
                    API.AMS_CLIENT_SECRET = storedClientSecret
                    setupSession()
                }
            }
        } else {
            setupSession()
        }

        // Runs after either session branch, including the ones that started AuthActivity; it needs
        // both a connection and the logged-in flag.
        if (CommonUtils.checkForInternet(requireContext()) && PrefsHelper.isLoggedIn(requireContext())) {
            val loginResponse = APIData.getInstance().getLoginData(requireContext())
            // The header is the token type, a space, then the access token.
            viewModel.setAuthorization("${loginResponse?.token_type} ${loginResponse?.access_token}")

            val toAdd = ArrayList<String>()
            val toRemove = ArrayList<String>()
            val bookmarks = APIData.getInstance().getBookmarkList(requireContext())

            if (bookmarks.isNotEmpty()) {
                // Each stored entry pairs a post id with a flag: entries (a, true) and (b, false)
                // give toAdd [a] and toRemove [b].
                for ((postId, isAction) in bookmarks) {
                    if (isAction) toAdd.add(postId) else toRemove.add(postId)
                }

                if (toAdd.isNotEmpty()) {
                    // Both requests send their ids under the post_ids key with the master token
                    // set by setupSession; PostCallback receives the sent ids plus the full stored
                    // list.
                    val payload = HashMap<String, ArrayList<String>>()
                    payload["post_ids"] = toAdd
                    viewModel.addBookmarks(
                        viewModel.repository,
                        API.amsMasterToken,
                        payload,
                        PostCallback(toAdd, bookmarks, this, 0)
                    )
                }

                if (toRemove.isNotEmpty()) {
                    val payload = HashMap<String, ArrayList<String>>()
                    payload["post_ids"] = toRemove
                    viewModel.removeBookmarks(
                        viewModel.repository,
                        API.amsMasterToken,
                        payload,
                        PostCallback(toRemove, bookmarks, this, 1)
                    )
                }
            }
        }
    }

    /**
     * Needs an attached fragment, because requireContext, requireActivity and viewLifecycleOwner
     * throw otherwise.
     */
    fun setupSession() {
        val token = APIData.getInstance().getMasterToken(requireContext())
        // The topic is the package name followed by -android; a subscription failure is printed
        // and setup continues.
        if (API.isPushNotificationEnable() == 1) {
            try {
                val packageName = requireActivity().applicationContext.packageName
                val topic = "$packageName-android"
                Firebase.messaging.subscribeToTopic(topic)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The global settings are reset to null before any load below starts.
        API.amsMasterToken = token
        APIData.getInstance().setSettingsData(null)

        // An empty or "0" token still loads cached settings when online; offline, navigation is
        // posted after 3000 ms and happens only if the fragment is still attached by then.
        if (token.isEmpty() || token == "0") {
            if (AppLogger.isOnline(requireContext())) {
                viewModel.loadCachedSettings()
            } else {
                android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed({ navigateIfAttached() }, 3000)
            }
        } else {
            viewModel.loadAttributes(token)
            // The settingsData entry in CMS_SHARED_PREFERENCES; the default "0" means nothing is
            // cached.
            val cachedSettings = requireContext().getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                .getString("settingsData", "0").toString()

            // With a cache, image resources are set from it first; online the settings are
            // refreshed, offline the user goes straight on.
            if (cachedSettings != "0" && cachedSettings.isNotEmpty()) {
                APIData.getInstance().setImageResources(APIData.getInstance().getSettingsData(requireContext()))
                if (CommonUtils.checkForInternet(requireContext())) {
                    // Refreshes the cached settings in the view model's scope
                    viewModel.refreshSettings(token)
                } else {
                    postNavigateToHome()
                }
            } else {
                // No cache: load over the network when online, otherwise wait 3000 ms and navigate
                // if still attached.
                if (AppLogger.isOnline(requireContext())) {
                    viewModel.loadSettings(token)
                } else {
                    android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed({ navigateIfAttached() }, 3000)
                }
            }
        }

        // Observers are registered after the loads start; LiveData delivers the latest value to a
        // newly active observer, so a result set earlier still arrives, and observation ends with
        // the view lifecycle.
        viewModel.splashSettings.observe(viewLifecycleOwner, ResultObserver(SplashCallback(this, 1), 8))

        viewModel.languageResult.observe(viewLifecycleOwner, ResultObserver(SplashCallback(this, 2), 8))

        viewModel.loginResult.observe(viewLifecycleOwner, ResultObserver(SplashCallback(this, 3), 8))
    }

    /**
     * The default language is handled only when a default language exists and the billing add-on's
     * language support status is 1; every other case, including an exception, moves on to
     * navigation.
     */
    fun handleSettingsResponse(apiData: SettingsResponse?) {
        try {
            val langSetting = apiData?.general1?.default_language
            if (apiData != null && langSetting != null &&
                apiData.billing?.subscription_add_ons?.language_support_feature?.status == 1) {

                // The code is the part before the first underscore, so "en_US" gives "en"; a value
                // without an underscore is used whole.
                val lang = langSetting.split("_")[0]
                val storedLang = PrefsHelper.get(API.DEFAULT_LANG, requireContext())

                // The stored default is replaced when none is stored ("0") or it differs; the
                // stored language name is cleared with it and rewritten only if
                // saveDefaultLanguage returns a non-empty name.
                if (storedLang == "0" || lang != storedLang) {
                    AppLogger.log("Default Language set -- $lang")

                    PrefsHelper.remove(API.DEFAULT_LANG, requireContext())
                    PrefsHelper.remove("defLanguageName", requireContext())
                    PrefsHelper.put(lang, API.DEFAULT_LANG, requireContext())

                    // An empty code falls back to "en" as the translation source language.
                    if (lang.isNotEmpty()) AMSLanguageUtils.setSourceLanguage(lang)
                    else AMSLanguageUtils.setSourceLanguage("en")

                    val languageName: String? = saveDefaultLanguage()
                    languageName?.takeIf { it.isNotEmpty() }?.let {
                        PrefsHelper.put(it, "defLanguageName", requireContext())
                    }
                }

                APIData.getInstance().isLanguageEnabled(requireContext())

                // A language the user already selected skips applyLanguage; otherwise the default
                // code is applied with SplashCallback handling the result.
                val selectedLang: String? = PrefsHelper.get(API.LANG, requireContext())

                if(selectedLang != "0" && selectedLang!!.isNotEmpty()){
                    AppLogger.log("Language set")
                    postNavigateToHome()
                } else {
                    applyLanguage(
                        lang,
                        SplashCallback(
                            this, 0
                        )
                    )
                }
            } else {
                postNavigateToHome()
            }
        } catch (ex: Exception) {
            postNavigateToHome()
            ex.printStackTrace()
        }
    }

    /**
     * Resolves the code (selectedLanguage, or the stored default when that is empty or "0"). When
     * settings enable auto translate or language selection, it sets the locale and RTL flags and
     * reports true if online or false if offline. When no locale was applied, it reports false.
     */
    fun applyLanguage(
        selectedLanguage: String,
        resultCallback: (Boolean) -> Unit,
    ) {
        var isHideProgress = false
        val defaultLang = PrefsHelper.get(API.DEFAULT_LANG, requireContext())
        var langCode = if (selectedLanguage.isEmpty() || selectedLanguage == "0") defaultLang else selectedLanguage

        val settings = APIData.getInstance().getSettingsData(requireContext())
        var localeApplied = false
        if (langCode.isNotEmpty() && langCode != "0") {
            if (settings?.general1?.enable_auto_translate == 1 || settings
                    ?.general1?.enable_language_selection == 1
            ) {
                if (AppLogger.isOnline(requireContext())) {
                    if (!isHideProgress && isAdded) {
                        // isDownloaded is not used: once the check calls back, the result is
                        // reported as true whether or not the language is present.
                        AMSLanguageUtils.isLanguageAlreadyDownloaded(langCode, object :
                            AMSLanguageUtils.DownloadLanguageCallBack {
                            override fun languageDownloadCheckCallback(isDownloaded: Boolean) {
                                resultCallback(true)
                            }
                        })
                    } else {
                        resultCallback(true)
                    }
                } else {
                    resultCallback(false)
                }
                // The locale is set right after the check is requested, without waiting for its
                // answer.
                val locale = Locale(langCode)
                val res = resources

                val localeMetrics = res.displayMetrics
                // Sets the JVM default locale and the configuration's layout direction from it,
                // then pushes the configuration to resources; only the layout direction of the
                // configuration is changed here.
                Locale.setDefault(locale)
                val configuration = res.configuration
                configuration.setLayoutDirection(locale)
                res.updateConfiguration(configuration, localeMetrics)

                // An RTL locale such as Arabic flips the activity's decor view and sets both color
                // helpers' RTL flags; any other locale resets the flags to false.
                if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    if (isAdded && activity != null) {
                        requireActivity().window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    }
                    AppColors.setRtl(true)
                    AMSColorUtils.setRTL(true)
                } else {
                    AppColors.setRtl(false)
                    AMSColorUtils.setRTL(false)
                }
                localeApplied = true
            }
        }
        // When no locale was applied, false is reported; the progress bar is hidden and navigation
        // is posted only when the host is a MainActivity.
        if (!localeApplied) {
            if (isAdded && activity is MainActivity) {
                isHideProgress = true
                (activity as MainActivity).progressbar.visibility = View.GONE
            }
            resultCallback(false)
        }
        if (isHideProgress) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                navigateIfAttached()
            }
        }
    }

    /**
     * Handler posts to the main looper, so this can be called from any thread, and navigation runs
     * after the current callback returns.
     */
    fun postNavigateToHome() {
        Handler(Looper.getMainLooper()).post {
            navigateToHome()
        }
    }

    /**
     * Does the same as postNavigateToHome: it posts navigateToHome to the main looper.
     */
    fun showLoginScreen() {
        Handler(Looper.getMainLooper()).post {
            navigateToHome()
        }
    }

    /**
     * Attachment is checked when posting, not when the posted block runs; navigateToHome repeats
     * the isAdded check itself.
     */
    fun navigateIfAttached() {
        if (isAdded && activity != null) {
            Handler(Looper.getMainLooper()).post {
                navigateToHome()
            }
        }
    }

    /**
     * Each call creates a new OnboardingFragment; nothing happens if the fragment is not added or
     * the fragment manager has already saved its state, so a call arriving after the app went to
     * the background is dropped.
     */
    fun navigateToHome() {
        val onboardingFragment = OnboardingFragment()

        val bundle = Bundle()
        bundle.putBoolean(API.FROM_SPLASH, true)
        onboardingFragment.arguments = bundle

        if (isAdded) {
            val fragmentManager = requireActivity().supportFragmentManager
            if (!fragmentManager.isStateSaved) {
                addFragment(onboardingFragment)
            }
        }
    }

    /**
     * While attached, applies the language at index on the UI thread. While detached, it steps
     * through the later indices and calls navigateIfAttached at the last one. With 3 languages,
     * index 0 recurses to 1 and then 2, and navigateIfAttached then does nothing while detached.
     */
    fun retryLanguageDownload(
        index: Int,
        languages: ArrayList<String>,
        settings: SettingsResponse?
    ){
        if (isAdded && !isDetached) {
            requireActivity().runOnUiThread {
                applyLanguage(languages[index], SplashCallback(this, 11))
            }
        } else {
            if (index == languages.size - 1) {
                navigateIfAttached()
            } else {
                retryLanguageDownload(index + 1, languages, settings)
            }
        }
    }
}
