/*
 * Shows a configurable web page inside a HomeActivity and relays the web view's events back to
 * that activity. onViewCreated reads the cached settings from APIData, copies the web-view flags,
 * colours, permission toggles and cache options into an AMSWebViewModel, hands it to the web view
 * with setConfig and then loads the "url" argument. The fragment registers itself as the web
 * view's listener, so back, close, redirect, keyboard and file-picker events arrive here, and
 * lifecycle callbacks are forwarded to the web view. leftButtonType is set during onViewCreated
 * and read later by handleBackPressed.
 */
package app.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts

import app.base.BaseFragment
import app.zaltedor.android.databinding.FragmentCustomWebBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity

import com.appmysite.baselibrary.model.AMSWebViewModel
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.AMSLanguageUtils
import com.appmysite.baselibrary.utils.AMSViewUtils
import com.appmysite.baselibrary.utils.CommonUtils
import com.appmysite.baselibrary.webview.AMSWebView
import com.appmysite.baselibrary.webview.AMSWebViewListener

import app.utils.AppColors
import logging.AppLogger
import app.repository.WebViewPresenter
import viewmodel.PostListViewModel
import prefs.PrefsHelper

/**
 * webViewCus is lateinit and only assigned in onViewCreated, so every lifecycle forwarder and the
 * file-picker callback needs the view to exist first; reaching it earlier throws
 * UninitializedPropertyAccessException.
 */
class WebViewFragment : BaseFragment<PostListViewModel, FragmentCustomWebBinding, WebViewPresenter>(),
    AMSWebViewListener {
    private lateinit var webViewCus: AMSWebView
    /**
     * Snapshot read once in onViewCreated; when it is null the whole configuration block is
     * skipped and the model keeps its own defaults.
     */
    private var settingsResponse: SettingsResponse? = null
    /**
     * Starts as BACK and changes to MENU or NONE only when the arguments carry FROM_BOTTOM = true.
     */
    private var leftButtonType = AMSTitleBar.LeftButtonType.BACK
    /**
     * Both containers are taken from webViewCus in onViewCreated, before the ad code at the end of
     * that method reads them.
     */
    private lateinit var adTopView: LinearLayout
    private lateinit var adBottomView: LinearLayout

    /** Handles results of the file-picker intents started for the web view. */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        webViewCus.webViewMain?.onFilePickerResult(result.resultCode, result.data)
    }

    /**
     * attachToParent is false because the fragment manager adds the returned root view to the
     * container itself.
     */
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentCustomWebBinding {
        return FragmentCustomWebBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<PostListViewModel> {
        return PostListViewModel::class.java
    }

    /**
     * Builds a WebViewPresenter around an ApiInterface client made by remoteDataSource; its other
     * two constructor arguments are passed as null.
     */
    override fun createRepository(): PrefsHelper {
        return WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)
    }

    /**
     * Web history is walked back only when there is history and the device is online; otherwise
     * leftButtonType decides between popping this fragment (BACK) and the activity's root back
     * handling (MENU or NONE). Any exception, such as a host that is not a HomeActivity, is
     * printed and the press has no effect.
     */
    override fun handleBackPressed() {
        try {

            webViewCus.hideKeyboard()
            /*
            Call In Browser Back

             */
            if (webViewCus.canGoBack() && AppLogger.isOnline(requireContext())) {
                webViewCus.goBack()
            } else {
                if (leftButtonType == AMSTitleBar.LeftButtonType.BACK) {
                    (requireActivity() as HomeActivity).popFragment(this)
                } else {
                    (requireActivity() as HomeActivity).handleRootBackPress()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Height changes reported by the web view are ignored.
     */
    override fun changeWebContentHeight(height: Int) {

    }

    /**
     * The clicked type is passed on together with this fragment, so the base class can act on it.
     */
    override fun onLeftButtonClicked(leftButtonType: AMSTitleBar.LeftButtonType) {
        webViewCus.hideKeyboard()
        setTitleBarButton(leftButtonType,this)
    }

    /**
     * The child gets only the "url" key, the same key onViewCreated reads; without FROM_BOTTOM it
     * keeps the BACK button, so its back press pops it.
     */
    override fun onRedirectFragment(url: String) {
        AppLogger.log("Redirect Fragment")
        webViewCus.hideKeyboard()

        val webViewFragment = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
            }
        }

        addFragment(webViewFragment)
    }

    override fun onHideCustomApp() {
    }

    /**
     * The isAdded check keeps requireActivity from throwing once the fragment is detached.
     */
    override fun onShowCustomApp() {
        if (isAdded) {
            requireActivity() as HomeActivity
        }
    }

    /**
     * Loss of connectivity and URL changes reported by the web view are not acted on here.
     */
    override fun noInternetTriggered() {
    }

    override fun onChangeUrlTriggered(url: String) {
    }

    /**
     * Forwarded only while attached; a failing cast or call is printed and swallowed.
     */
    override fun onKeyboardShow() {
        try {
            if (isAdded) {
                (requireActivity() as HomeActivity).onKeyboardShown()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unlike onKeyboardShow, this checks the host type before casting, so another host is simply
     * skipped.
     */
    override fun onKeyboarddHide() {
        try {
            if (isAdded) {
                if (requireActivity() is HomeActivity) {
                    (requireActivity() as HomeActivity).onKeyboardHidden()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * requestCode is not used; the result comes back through filePickerLauncher, which hands it to
     * the web view. A null intent throws at !!.
     */
    override fun onStartFilePickerActivity(
        intent: Intent?,
        requestCode: Int
    ) {
        filePickerLauncher.launch(intent!!)
    }

    /**
     * Order matters: webViewCus must be assigned before the listener, launcher and permission
     * hooks are attached, and setConfig runs before loadWebUrl is called. Most failures are logged
     * and leave the fragment showing whatever was set up by then.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            AppLogger.log("WebviewMain", "ActivityCreated")
            val args = arguments
            webViewCus = binding.customWebview
            webViewCus.webViewMain
            webViewCus.onSetWebViewListener(this)
            webViewCus.setLeftButton(AMSTitleBar.LeftButtonType.BACK)

            // Attach activity launcher + permission lambda so the WebView can fire permission dialogs
            webViewCus.webViewMain?.setFilePickerLauncher(filePickerLauncher)
            // Requests raised by the web view go through Fragment.requestPermissions, so their
            // results arrive in onRequestPermissionsResult below.
            webViewCus.webViewMain?.setPermissionRequestCallback { permissions, requestCode ->
                requestPermissions(permissions, requestCode)
            }
            // May be null, for example before any settings are cached, in which case only the
            // default BACK button and listeners are set up before loading.
            settingsResponse = APIData.getInstance().getSettingsData(requireContext())

            adTopView = webViewCus.topAdView
            adBottomView = webViewCus.bottomAdView
            val ams = AMSWebViewModel()
            if (null != settingsResponse) {
                try {
                    // Each of these six reads falls back, if it throws, to "0" for the header,
                    // footer and sidebar flags or "" for the hidden class and id; a missing
                    // web_view_settings gives null through ?. rather than an exception.
                    ams.homeHeader = settingsResponse?.getWeb_view_settings()?.getShow_app_header_bool()
                } catch (e: Exception) {
                    ams.homeHeader = "0"
                }
                try {
                    ams.showWebsiteHeader =
                        settingsResponse?.getWeb_view_settings()?.getShow_web_view_header_bool()
                } catch (e: Exception) {
                    ams.showWebsiteHeader = "0"
                }
                try {
                    ams.showWebsiteFooter =
                        settingsResponse?.getWeb_view_settings()?.getShow_web_view_footer_bool()
                } catch (e: Exception) {
                    ams.showWebsiteFooter = "0"
                }
                try {
                    ams.showWebsiteSideBar =
                        settingsResponse?.getWeb_view_settings()?.getShow_web_view_sidebar_bool()
                } catch (e: Exception) {
                    ams.showWebsiteSideBar = "0"
                }
                try {
                    ams.elementByClass =
                        settingsResponse?.getWeb_view_settings()?.getHide_html_element_by_class()
                } catch (e: Exception) {
                    ams.elementByClass = ""
                }
                try {
                    ams.elementById =
                        settingsResponse?.getWeb_view_settings()?.getHide_html_element_by_id()
                } catch (e: Exception) {
                    ams.elementById = ""
                }
                // These reads have no local try, so a throw here ends the configuration and skips
                // setConfig and the URL load through the outer catch.
                ams.showDomain = settingsResponse?.getWeb_view_settings()?.getShow_domain()
                ams.showBackandForth =
                    settingsResponse?.getWeb_view_settings()?.getShow_back_and_forth_arrows()
                ams.showOption =
                    settingsResponse?.getWeb_view_settings()?.getShow_options_shortcut()
                ams.enablePinchToZoom =
                    settingsResponse?.getWeb_view_settings()?.getEnable_pinch_to_zoom_bool()
                ams.setRememberCookies(
                    settingsResponse?.getWeb_view_settings()?.getRemember_cookies_bool()
                )
                // The Int flags count as on only when they equal 1; null or any other value gives
                // false.
                ams.setShowProgress(
                    settingsResponse?.getWeb_view_settings()?.getShow_loader() == 1
                )
                ams.setShowWebSiteTitle(
                    settingsResponse?.getWeb_view_settings()?.getShow_website_title() == 1
                )
                ams.setShowCustomTitle(
                    settingsResponse?.getWeb_view_settings()?.getShow_custom_title() == 1
                )
                ams.customTitle = settingsResponse?.getWeb_view_settings()?.getCustom_title() ?: ""
                // A null setting defaults to "2"; "default" or an empty string leaves the model's
                // own duration. Example: "3" sets 3, while "1.5" throws in toInt and is only
                // logged, leaving the duration unchanged.
                val webViewDuration =
                    settingsResponse?.getWeb_view_settings()?.getNative_loader_duration() ?: "2"
                try {
                    if (webViewDuration.isNotEmpty() && webViewDuration != "default") {
                        ams.setProgressBarDuration(webViewDuration.toInt())
                    }
                } catch (ex: Exception) {
                    AppLogger.log(ex)
                }
                val titleAlignment =
                    settingsResponse?.getWeb_view_settings()?.getTitle_alignment() ?: "left"
                // Only the exact string "center" centres the title; anything else, "right"
                // included, aligns to START.
                if (titleAlignment == "center") {
                    ams.setTitleAlignment(AMSViewUtils.TitleTextAlign.CENTER)
                } else {
                    ams.setTitleAlignment(AMSViewUtils.TitleTextAlign.START)
                }
                val pullToRefresh =
                    settingsResponse?.getWeb_view_settings()?.getPull_to_refresh()
                // A null value leaves swipe refresh untouched; 1 enables it and any other number
                // disables it.
                if (pullToRefresh != null) {
                    ams.setSwipeRefresh(pullToRefresh == 1)
                }
                // Camera and contacts flags are read with !!, so a null value there throws and the
                // outer catch skips the rest of the setup; microphone, photo and video compare
                // nullable values and read null as off.
                if (settingsResponse?.getAndroidPermissions() != null) {
                    ams.setCameraEnable(settingsResponse?.getAndroidPermissions()
                        ?.isEnableCameraPermission()!! == 1)
                    ams.setContactEnable(settingsResponse?.getAndroidPermissions()
                        ?.isEnableContactsPermission()!! == 1)
                    ams.setMicrophoneEnable(
                        settingsResponse?.getAndroidPermissions()?.isEnableMicrophonePermission() == 1
                    )
                    ams.setPhotoEnable(settingsResponse?.getAndroidPermissions()
                        ?.isEnablePhotoPermission() == 1)
                    ams.setVideoEnable(settingsResponse?.getAndroidPermissions()
                        ?.isEnableVideoPermission() == 1)
                }
                val backgroundColor =
                    settingsResponse?.getWeb_view_settings()?.getBackground_color()?.getApp_data()
                // The configured colour is used only when the app header flag is "1"; with any
                // other header value the default background applies even though a colour is
                // present.
                if (backgroundColor != null) {
                    if (settingsResponse?.getWeb_view_settings()?.getShow_app_header_bool() != null && settingsResponse?.getWeb_view_settings()
                            ?.getShow_app_header_bool() == "1"
                    ) {
                        ams.setBackgroundColor(AppColors.toBackgroundColor(backgroundColor))
                    } else {
                        ams.setBackgroundColor(AppColors.defaultBackgroundColor())
                    }
                }
                val borderColor =
                    settingsResponse?.getWeb_view_settings()?.getBorder_color()?.getApp_data()
                if (borderColor != null) {
                    // Border, icon and text colours are converted and set only when present;
                    // otherwise the model keeps its defaults.
                    ams.setBorderColor(AppColors.toColor(borderColor))
                }
                val iconColor =
                    settingsResponse?.getWeb_view_settings()?.getIcon_color()?.getApp_data()
                if (iconColor != null) {
                    ams.setIconColor(AppColors.toColor(iconColor))
                }
                val textColor =
                    settingsResponse?.getWeb_view_settings()?.getText_color()?.getApp_data()
                if (textColor != null) {
                    ams.setTextColor(AppColors.toColor(textColor))
                }

                val version = settingsResponse?.getWeb_view_settings()?.getAppend_code_version()
                if (version != null) {
                    // Only version 1 appends the code-version marker; null or any other number
                    // appends nothing.
                    if (version == 1) {
                        ams.setAppendCodeVersion("APICodeVersion/" + API.APP_CODE_VERSION)
                    }
                }

                /*
                Cache related flags

                 */


                if (settingsResponse?.getWeb_view_settings()
                        ?.getEnable_website_cache_policy() == 1) {
                    // Both cache flags are only ever switched on here, never set false, so any
                    // value other than 1 keeps the model's default.
                    ams.enableWebsiteCachePolicy =
                        true
                }

                if (settingsResponse?.getWeb_view_settings()
                        ?.getEnable_forceful_cache_webpages() == 1) {
                    ams.enableForcefulCacheWebpages =
                        true
                }

                val days =
                    settingsResponse?.getWeb_view_settings()?.getNumber_of_days_to_cache() // Number of days to cache

                if (days != null) {

                    try {
                        // Parsing goes through Float so decimal strings work. Example: "7.5" gives
                        // 7; "abc" fails both parses and gives 0.
                        ams.numberOfDaysCache = days.toFloat().toInt()
                    } catch (ex: NumberFormatException) {
                        ams.numberOfDaysCache = days.toIntOrNull() ?: 0
                    }
                }


                // null keeps the model's format, unknown strings fall back to DAYS, and "months"
                // maps to MONTH.
                when (settingsResponse?.getWeb_view_settings()
                    ?.getNumber_of_days_to_cache_format()) {
                    null -> {
                    }

                    "hours" -> {
                        ams.cacheDurationFormat =
                            AMSWebViewModel.CacheDurationFormat.HOURS // Other formats are1. days 2. months 3. weeks
                    }

                    "days" -> {
                        ams.cacheDurationFormat = AMSWebViewModel.CacheDurationFormat.DAYS
                    }

                    "weeks" -> {
                        ams.cacheDurationFormat = AMSWebViewModel.CacheDurationFormat.WEEKS
                    }

                    "months" -> {
                        ams.cacheDurationFormat = AMSWebViewModel.CacheDurationFormat.MONTH
                    }

                    else -> {
                        ams.cacheDurationFormat = AMSWebViewModel.CacheDurationFormat.DAYS
                    }
                }

                if (settingsResponse?.getWeb_view_settings()?.getEnable_override_css() != null) {
                    // The override CSS is applied only when the flag is exactly 1; a null CSS
                    // string is sent as "".
                    if (settingsResponse?.getWeb_view_settings()
                            ?.getEnable_override_css() == 1
                    ) {

                        ams.isOverrideCSS = 1

                        AppLogger.log("CSS - ${settingsResponse?.getWeb_view_settings()?.getCss_to_override()}")

                        ams.setOverrideStringCSS(
                            settingsResponse?.getWeb_view_settings()
                                ?.getCss_to_override() ?: ""
                        )
                    }
                }
                // Set only when settings were present, so the null-settings path leaves newChange
                // at its default.
                ams.newChange = true
            }
            var url: String? = null
            webViewCus.setConfig(ams)
            try {
                if (args != null) {
                    url = args.getString("url")
                }
                try {
                    // With no arguments the !! throws and is logged, keeping BACK; a Bundle
                    // without the key gives false.
                    val fromBottom = args?.getBoolean(API.FROM_BOTTOM)!!

                    if (fromBottom) {

                        // Only a fragment opened from the bottom bar swaps BACK for MENU or NONE.
                        // handleBackPressed reads leftButtonType to choose between popping this
                        // fragment and the root back behaviour.
                        if ((requireActivity() as HomeActivity).isMenuEnabled()) {
                            leftButtonType = AMSTitleBar.LeftButtonType.MENU
                            webViewCus.setLeftButton(leftButtonType)
                        } else {
                            leftButtonType = AMSTitleBar.LeftButtonType.NONE
                            webViewCus.setLeftButton(leftButtonType)
                        }
                    }
                } catch (ex: Exception) {
                    AppLogger.log(ex)
                }

                if (url != null && !URLUtil.isNetworkUrl(url)) {
                    url = "http://$url"
                }
                if (url != null) {
                    // Translation is on when the language feature is enabled and the source
                    // language differs from the downloaded one; the same flag is stored through
                    // setTranslate and passed to loadWebUrl.
                    val translate = AMSLanguageUtils.isLanguageEnabled() && AMSLanguageUtils.getSourceLanguage() != AMSLanguageUtils.getDownloadedLanguage()
                    AMSLanguageUtils.setTranslate(translate)
                    webViewCus.loadWebUrl(url, translate)
                }
            } catch (ex: Exception) {
                AppLogger.log(ex)
            }
        } catch (ex: Exception) {
            AppLogger.log(ex)
        }

        requireActivity()
        // This code runs outside the try blocks above, so an exception here leaves onViewCreated;
        // getSettingsData is called without a context here.
        val implementationVersion = APIData.getInstance().getSettingsData()?.getImplementationVersion()
        // Example: "2" takes this branch and only touches the containers; null or "1" takes the
        // monetization path below.
        if (implementationVersion != null && implementationVersion != "1") {
            AppLogger.log("Inside new ads")
            // Both ad containers must have been set up above
            adTopView
            adBottomView
        } else {

            // Only an explicit 0 toggle returns early; missing monetization data gives null and
            // continues.
            if (APIData.getInstance()
                    .getSettingsData(requireContext())?.getApp_monetization()?.getAndroid()?.getWebViewToggle() == 0
            ) {
                return
            }
            // The non-empty check guards get(0) and the unit id !! below; the position read with
            // !! still throws if it is absent.
            if (!APIData.getInstance()
                    .getSettingsData(requireContext())?.getApp_monetization()?.getAndroid()
                    ?.getWeb_view_ads()?.getOrNull(0)?.getAd_unit_id().isNullOrEmpty()
            ) {

                val adUnitId =
                    APIData.getInstance().getSettingsData(requireContext())?.getApp_monetization()
                        ?.getAndroid()
                        ?.getWeb_view_ads()?.get(0)?.getAd_unit_id()!!

                val adType =
                    APIData.getInstance().getSettingsData(requireContext())?.getApp_monetization()
                        ?.getAndroid()
                        ?.getWeb_view_ads()?.get(0)?.getAd_position()!!

                val topAdView = webViewCus.topAdView
                val bottomAdView = webViewCus.bottomAdView

                requireContext()

                AppLogger.log(
                    "No Ad---- $adUnitId ---- $adType," +
                            "$topAdView,$bottomAdView" + " "
                )
            }

        }


    }

    /**
     * This and the other lifecycle overrides forward to the web view after calling super.
     */
    override fun onStart() {
        super.onStart()
        webViewCus.onStart()
    }

    /**
     * Reports whether the app's manifest declares the permission, not whether it is granted; a
     * null requestedPermissions array or any exception gives false.
     */
    fun hasRequestedPermission(permission: String): Boolean {
        val context = requireContext()
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            packageInfo.requestedPermissions?.any { it == permission } == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only request code 1001 is examined, and it is only logged; other codes just go to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1001) {
            CommonUtils.showLogsError("[FilePicker] Permission result received: requestCode=$requestCode")

            // all() is true on an empty array, so a request that returns no results is logged as
            // fully granted.
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            // Log result summary
            CommonUtils.showLogsError("[FilePicker] All permissions granted: $allPermissionsGranted")

            if (allPermissionsGranted) {
                CommonUtils.showLogsError("[FilePicker] All file picker permissions granted")
            } else {
                CommonUtils.showLogsError("[FilePicker] Some file picker permissions denied")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The current URL is logged before the web view resumes.
        AppLogger.log("Current Url ----- " + webViewCus.getWebViewCurrentUrl())
        webViewCus.onResume()
    }

    override fun onPause() {
        super.onPause()
        webViewCus.onPause()
    }

    override fun onStop() {
        super.onStop()
        webViewCus.onStop()
    }


    /**
     * Showing or hiding through a fragment transaction does not change the lifecycle state, so the
     * web view is paused and resumed here directly.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        CommonUtils.showLogsError("OnHidden")
        if (hidden) {
            webViewCus.onPause()
        } else {
            webViewCus.onResume()
        }

    }

    /**
     * Only logs; back navigation for this screen happens in handleBackPressed.
     */
    override fun onBackPressed() {
        AppLogger.log("Back Pressed")
    }

    /**
     * Pops the fragment only while attached, after the keyboard is hidden.
     */
    override fun onClose() {
        super.onClose()
        webViewCus.hideKeyboard()
        if (isAdded) {
            (requireActivity() as HomeActivity).popFragment(this)
        }

    }
}
