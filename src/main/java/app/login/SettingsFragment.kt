/*
 * Builds and drives a settings screen. onViewCreated loads the cached settings response, works out
 * the title bar, chat, language, multisite and purchase flags, fills the shared AMSSettingsValue
 * and hands it to settingsView.createSettingsUi. onResume recomputes the flags that can change
 * while the screen is hidden and rebuilds the UI from the same object. The listener callbacks
 * route each row tap: several go through PremiumAccessHelper.checkAccess, and others push a
 * fragment or open system notification settings. The callbacks read settingsResponse, which is
 * only assigned in onViewCreated.
 */
package app.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import app.base.BaseFragment
import app.zaltedor.android.R
import app.zaltedor.android.databinding.FragmentSettingsComposeBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment
import com.appmysite.baselibrary.bottomsheet.BottomSheetModel
import com.appmysite.baselibrary.settings.AMSSettingsListener
import com.appmysite.baselibrary.settings.AMSSettingsValue
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import iap.PremiumAccessHelper
import iap.NetworkStatusUpdater
import app.utils.AppColors
import app.repository.WebViewPresenter
import viewmodel.PostListViewModel
import prefs.PrefsHelper

class SettingsFragment : BaseFragment<PostListViewModel, FragmentSettingsComposeBinding,WebViewPresenter>(), AMSSettingsListener {

    /**
     * Set once in onViewCreated. It stays null if APIData has no settings, and then every flag
     * derived from it below comes out false.
     */
    private var settingsResponse: SettingsResponse? = null
    /**
     * One instance is mutated by both onViewCreated and onResume and passed whole to
     * createSettingsUi each time, so values set once, such as the labels, carry over into later
     * rebuilds.
     */
    private val settingsValue = AMSSettingsValue()

    /**
     * Exposed as a plain Java field. It is only overwritten when the custom chat link text is
     * non-empty, and otherwise stays empty.
     */
    @JvmField var chatLinkText: String = ""

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentSettingsComposeBinding =
        FragmentSettingsComposeBinding.inflate(inflater, container, false)

    override fun createRepository(): WebViewPresenter {
        // The presenter gets the API built by remoteDataSource, and its other two arguments are
        // null.
        return WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)
    }

    override fun getViewModelClass(): Class<PostListViewModel> =
        PostListViewModel::class.java

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because every flag below and every click callback reads this response.
        settingsResponse = APIData.getInstance().getSettingsData(requireContext())

            // Defaults are a back button and the standard title. Bundle arguments may override
            // both.
            var titleHeading = getString(R.string.title_settings)
            var leftType = AMSTitleBar.LeftButtonType.BACK
            try {
                val data = arguments
                // Opened from the bottom bar: the left button becomes MENU if HomeActivity shows
                // one, and NONE otherwise. If the cast throws, the outer catch also skips the
                // title override below, so both defaults stay.
                if (data != null && data.containsKey(API.FROM_BOTTOM) && data.getBoolean(API.FROM_BOTTOM)) {
                    val activity = (requireActivity() as HomeActivity)
                    leftType = if (activity.showsMenuButton()) AMSTitleBar.LeftButtonType.MENU else AMSTitleBar.LeftButtonType.NONE
                }
                if (data != null) {
                    try {
                        if (data.containsKey(API.POST_TITLE)) {
                            // A POST_TITLE key with a null value keeps the default title.
                            data.getString(API.POST_TITLE)?.let { titleHeading = it }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (_: Exception) {}

        var chatEnabled = false
        var chatLabel = getString(R.string.chat)
        var languageEnabled = false
        var languageName = ""
        try {
            val subscriptionAddOns = settingsResponse?.billing?.subscription_add_ons
            if (subscriptionAddOns != null) {
                val customerSupportModules = subscriptionAddOns.customer_support_modules
                // The chat row needs the add-on status 1 and showChatLinkInSettings 1. It is
                // enabled if at least one module has module_status 1, for example statuses [0, 1]
                // enable it. Null or empty data leaves it off.
                if (customerSupportModules?.status == 1) {
                    if (customerSupportModules?.chatSetting?.showChatLinkInSettings == 1) {
                        val modules = customerSupportModules?.data
                        if (!modules.isNullOrEmpty()) {
                            chatEnabled = modules.any { it.module_status == 1 }
                        }
                        // The custom label replaces the default even when no module is active.
                        val text = customerSupportModules?.chatSetting?.chatLinkTextInSettings
                        if (!text.isNullOrEmpty()) {
                            chatLinkText = text
                            chatLabel = text
                        }
                    }
                }

                // Language settings are only read when subscription add-ons are present
                if (APIData.getInstance().isLanguageEnabled(requireContext())) {
                    languageEnabled = settingsResponse?.general1?.enable_language_selection == 1
                    if (languageEnabled) {
                        // For all four keys, the string "0" is treated as not set.
                        val currLangName = PrefsHelper.getPrefString("languageName", requireContext())
                        val defLangName = PrefsHelper.getPrefString("defLanguageName", requireContext())
                        val currLangTitle = PrefsHelper.getPrefString("languageTitle", requireContext())
                        val defLangTitle = PrefsHelper.getPrefString("defLanguageTitle", requireContext())

                        // Resolution order: the current title, else the current name; if no
                        // current name, the default title, else the default name. Example:
                        // languageName "0", defLanguageName "en", defLanguageTitle "0" gives "en".
                        // If both the current and default names are "0", saveDefaultLanguage
                        // decides.
                        languageName = when {
                            currLangName == "0" -> {
                                if (defLangName != "0") {
                                    if (defLangTitle != "0") defLangTitle else defLangName
                                } else {
                                    // An empty result falls back to the stored default title or
                                    // API.languageAPI. Otherwise defLanguageTitle is read again
                                    // after the call rather than reusing defLangTitle, and the
                                    // returned value is used only if that title is still "0".
                                    saveDefaultLanguage().let {
                                        if (it == "") {
                                            if (defLangTitle != "0") defLangTitle else API.languageAPI
                                        } else {
                                            PrefsHelper.getPrefString("defLanguageTitle", requireContext())
                                                .takeIf { t -> t != "0" } ?: it
                                        }
                                    }
                                }
                            }
                            currLangTitle != "0" -> currLangTitle
                            else -> currLangName
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure keeps whatever flags were already assigned. For example, chatEnabled may
            // be true while language stays off.
            e.printStackTrace()
        }

        var multiSiteEnabled = false
        val multisiteFeature = settingsResponse?.billing?.subscription_add_ons?.multisite_support_feature
        // This check sits outside the try. The multisite row shows only with status 1 and two or
        // more connected stores; a single store leaves it hidden.
        if (multisiteFeature?.status == 1) {
            val stores = settingsResponse?.billing?.subscription_add_ons?.multisite_support_feature?.data?.multisite_connected_stores
            multiSiteEnabled = !stores.isNullOrEmpty() && stores.size > 1
        }

        settingsValue.settingsListener = this
        settingsValue.titleBarLeftButton = leftType
        settingsValue.titleHeading = titleHeading
        settingsValue.version = "Version ${API.APP_CODE_VERSION}"
        settingsValue.offlineModeEnabled = settingsResponse?.general1?.enable_offline_mode == 1
        // The offline toggle reflects the locally stored mode, while offlineModeEnabled decides
        // whether the row exists at all.
        settingsValue.offlineModeToggleChecked = AppColors.isOfflineModeEnabled(requireContext())
        settingsValue.notificationsEnabled = API.isPushNotificationEnable() == 1

        // The toggle mirrors the OS permission for this app, not the server push flag used for
        // notificationsEnabled.
        settingsValue.notificationsToggleChecked =
            NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()

        settingsValue.chatEnabled = chatEnabled
        settingsValue.chatLabel = chatLabel
        // The terms row appears only when the URL is non-empty. onTermsConditionsClicked reads the
        // same URL.
        settingsValue.tncEnabled = !settingsResponse?.general1?.website_terms_conditions_page_url.isNullOrEmpty()
        settingsValue.languageEnabled = languageEnabled
        settingsValue.languageText = languageName
        settingsValue.multisiteEnabled = multiSiteEnabled
        settingsValue.mergeAppLabel = getString(R.string.menu_merge_app)
        // The merge app name and currency are blanked and hidden, and appearance is always
        // offered.
        settingsValue.mergeAppName = ""
        settingsValue.showCurrency = false
        settingsValue.currencyValue = ""
        settingsValue.appearanceEnabled = true
        val isLoginSignupDisabled = settingsResponse?.general1?.login_settings?.disable_login_signup_module == 1
        val iapEnabled = PremiumAccessHelper.isAndroidIapEnabled(settingsResponse)
        settingsValue.restorePurchaseEnabled = iapEnabled
        // My Orders needs both flags: login/signup disabled (value 1) and Android IAP enabled. If
        // either is false, the row is hidden.
        settingsValue.myOrdersEnabled = isLoginSignupDisabled && iapEnabled
        settingsValue.myOrdersLabel = getString(R.string.menu_my_orders)
        settingsValue.pushNotificationsLabel = getString(R.string.int_push_notifications)
        settingsValue.offlineModeLabel = getString(R.string.offline_mode)
        settingsValue.notificationsLabel = getString(R.string.notification)
        settingsValue.currencyLabel = ""
        settingsValue.languageLabel = getString(R.string.language)
        settingsValue.tncLabel = getString(R.string.commentTermsAndConditions)

        // Called last so the UI is built from the fully populated settingsValue.
        getBinding().settingsView.createSettingsUi(settingsValue)
    }

    /**
     * This runs after onViewCreated too, so the first display builds the UI twice. On later
     * returns it picks up permission changes made in system settings and changes to the purchase
     * state.
     */
    override fun onResume() {
        super.onResume()
        val enabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
        settingsValue.notificationsToggleChecked = enabled
        val isLoginSignupDisabled = settingsResponse?.general1?.login_settings?.disable_login_signup_module == 1
        val iapEnabled = PremiumAccessHelper.isAndroidIapEnabled(settingsResponse)
        settingsValue.restorePurchaseEnabled = iapEnabled
        settingsValue.myOrdersEnabled = isLoginSignupDisabled && iapEnabled
        getBinding().settingsView.createSettingsUi(settingsValue)
    }


    override fun onLeftButtonClicked(leftButton: AMSTitleBar.LeftButtonType) {
        // Delegates to the base class with this fragment as context.
        setTitleBarButton(leftButton, this)
    }


    override fun onOfflineModeClicked(isChecked: Boolean) {
        // The offline toggle applies only if access for the "offline_mode" feature passes. The
        // requested checked state travels inside the NetworkStatusUpdater.
        PremiumAccessHelper.checkAccess(
            fragment = this,
            type = "settings",
            settingsResponse = settingsResponse,
            featureKey = "offline_mode",
            onAllowed = NetworkStatusUpdater(1, isChecked, this)

        )
    }

    override fun onMyOrdersClicked() {
        // Pushed without arguments.
        addFragment(MyOrdersFragment())
    }

    override fun onMultiSiteClicked() {
        // Both flags false mark this as an in-stack navigation rather than a bottom-bar or start
        // entry.
        val bundle = Bundle().apply {
            putBoolean(API.FROM_BOTTOM, false)
            putBoolean(API.FROM_START, false)
        }
        val frag = MultisiteFragment().apply { arguments = bundle }
        addFragment(frag)
    }

    override fun onRestorePurchaseClicked() {
        super.onRestorePurchaseClicked()
        // A restored count above zero selects the success text. Either way, the result appears in
        // a sheet with only an OK button and no confirm action.
        PremiumAccessHelper.restorePurchase(requireContext()) { restoredCount: Int ->
            val message = if (restoredCount > 0) "Purchases restored." else "No purchases to restore."
            showCustomBottomSheet(null, message, "OK", null, null)
        }

    }


    override fun onPushNotificationClicked() {
        // Only when push is enabled. The intent opens the system notification page for this
        // package, and onResume reflects any change made there.
        if (API.isPushNotificationEnable() == 1) {
            val context = requireContext()
            val intent = Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            }
            context.startActivity(intent)
        }
    }

    override fun onChatClicked() {
        // Chat is checked under the "chat" type with no feature key, unlike the other gated rows.
        PremiumAccessHelper.checkAccess(
            fragment = this,
            type = "chat",
            settingsResponse = settingsResponse,
            onAllowed = NavigationAction(this, 1)
        )
    }


    override fun onTermsConditionsClicked() {
        val frag = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString("url", settingsResponse?.general1?.website_terms_conditions_page_url!!)
            }
        }
        addFragment(frag)
    }


    override fun onLanguageClicked() {
        // Same gate as offline mode, keyed "language". Only the NavigationAction argument, 2,
        // differs from the appearance row, which uses 0.
        PremiumAccessHelper.checkAccess(
            fragment = this,
            type = "settings",
            settingsResponse = settingsResponse,
            featureKey = "language",
            onAllowed = NavigationAction(this, 2)

        )
    }

    override fun onAppearanceClicked() {
        PremiumAccessHelper.checkAccess(
            fragment = this,
            type = "settings",
            settingsResponse = settingsResponse,
            featureKey = "appearance",
            onAllowed = NavigationAction(this, 0)
        )
    }

    override fun onDeleteAccountClicked() {

    }


    /**
     * Shows a generic popup sheet. Null title or button texts go straight into the config, and
     * onConfirm may be null.
     */
    fun showCustomBottomSheet(
        title: String?,
        message: String?,
        confirmText: String?,
        cancelText: String?,
        onConfirm: (() -> Unit)?
    ) {
        try {
            val bottomSheet = BottomSheetCommonFragment().apply {
                arguments = Bundle().apply {
                    // The "custom_popup" mode tells the sheet to render from config.
                    putString("bottom_sheet", "custom_popup")
                }
                config = BottomSheetModel().apply {
                    this.dialogTitle = title
                    this.dialogDescription = message
                    this.showCrossButton = true
                    this.positiveButtonText = confirmText
                    this.negativeButtonText = cancelText
                }
            }
            // show commits its transaction asynchronously, so the listener assigned on the next
            // line is in place before the sheet can receive a tap.
            bottomSheet.show(requireActivity().supportFragmentManager, bottomSheet.tag)

            bottomSheet.listener = BottomSheetButtonListener(bottomSheet, onConfirm, 1)
        } catch (e: Exception) {
            // If the sheet cannot be shown, the message falls back to a short toast, or an empty
            // one when the message is null.
            e.printStackTrace()
            Toast.makeText(requireContext(), message ?: "", Toast.LENGTH_SHORT).show()
        }
    }

}
