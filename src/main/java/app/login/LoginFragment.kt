/*
 * Drives the login screen: it builds the login view's configuration from stored settings, then
 * turns the view's callbacks into view model requests. The callbacks cover email lookup, password
 * login, OTP, registration and the Google sign-in result, and each request carries the master
 * token. Results come back through LiveData observers, which hide the progress bar and then either
 * show an error bottom sheet or call onLoginSuccess. That method stores the login data, sets the
 * token and then leaves the screen. Leaving first runs any pending action from the activity-scoped
 * session store, and otherwise restarts HomeActivity or removes this fragment. Navigation depends
 * on the host: inside HomeActivity it adds fragments and hides the toolbar and bottom nav, and
 * anywhere else it commits into layoutContainer on the back stack.
 */
package app.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.lifecycle.Observer
import app.zaltedor.android.MainActivity
import app.zaltedor.android.R
import app.zaltedor.android.databinding.FragmentLoginBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.models.login.LoginData
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment
import com.appmysite.baselibrary.bottomsheet.BottomSheetModel
import com.appmysite.baselibrary.login.AMSLoginListener
import com.appmysite.baselibrary.login.AMSLoginValue
import com.appmysite.baselibrary.utils.AMSLanguageUtils
import com.appmysite.baselibrary.utils.AMSViewUtils
import com.appmysite.baselibrary.utils.CommonUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter
import app.base.BaseFragment
import app.utils.AppColors
import logging.AppLogger
import utils.ValueUtils
import repository.LoginRepository
import viewmodel.LoginViewModel
import app.viewmodel.SessionStore

/**
 * The login view calls back into the listener overrides below. viewModel, binding and
 * remoteDataSource are not declared in this class and come from the inherited types, which are
 * wired through the three factory overrides.
 */
class LoginFragment : BaseFragment<LoginViewModel, FragmentLoginBinding, LoginRepository>(), AMSLoginListener {

    /**
     * Both bookmark fields are only set in onCreate, from the fragment arguments.
     */
    var bookmarkItemId: String? = null
    var bookmarkAction: Boolean? = null
    /**
     * Loaded in onCreate. When it is null, onViewCreated falls back to an email-only screen with
     * default colours and no background URL.
     */
    var settingsResponse: SettingsResponse? = null
    /**
     * When true, closing asks whether to exit the app instead of leaving, and the cancel button is
     * hidden.
     */
    var exitOnDismiss = false
    /**
     * Flipped by multiLoginButtonAction and copied into the config's isOTPEnabled, so it says
     * which login method the view currently shows.
     */
    var multiLoginEnabled: Boolean = false
    /**
     * Mirrors sessionStore.otpModeEnabled. A null value counts as false.
     */
    var otpLoginMode: Boolean = false
    /**
     * The same instance is passed to the view, so later toggles change it in place and then ask
     * the view to refresh.
     */
    var loginValue: AMSLoginValue? = null
    /**
     * Set by whoever opens this screen. When it is set, back removes this fragment and runs it,
     * skipping the pending action and the close logic.
     */
    var onBackAction: (() -> Unit)? = null
    /**
     * True restarts HomeActivity with a cleared task. False only removes this fragment from
     * HomeActivity.
     */
    var returnToHome = true

    /**
     * Picks the toggle label from the two flags. For example, with otpLoginMode false, the label
     * is ams_multi_login_method_otp before any toggle and ams_multi_login_method after one. In OTP
     * mode the pair is its_email_otp_login and then its_email_password_login.
     */
    val multiLoginButtonText: String
        get() = if (otpLoginMode) {
            getString(if (multiLoginEnabled) R.string.its_email_password_login else R.string.its_email_otp_login)
        } else {
            getString(if (multiLoginEnabled) R.string.ams_multi_login_method else R.string.ams_multi_login_method_otp)
        }

    /**
     * Scoped to the activity, so it is shared with other fragments there. It carries
     * pendingAction, otpModeEnabled and sessionResponse.
     */
    val sessionStore: SessionStore by activityViewModels()

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentLoginBinding {
        return FragmentLoginBinding.inflate(inflater, container, false)
    }

    override fun createRepository(): LoginRepository {
        // The repository talks to the ApiInterface built by remoteDataSource.
        return LoginRepository(remoteDataSource.buildApi(ApiInterface::class.java))
    }

    /**
     * The progress bar shown here stays until one of the response observers set up in
     * onViewCreated hides it.
     */
    override fun onEmailEntered(email: String) {
        hideKeyboard()
        binding.progressBar.visibility = View.VISIBLE
        viewModel.getLoginProviders(email, API.amsMasterToken)
    }

    override fun performGoogleLogin() {
    }

    override fun multiLoginButtonAction() {
        // The flag is flipped first, so the getter read on the next line already reflects the new
        // mode.
        multiLoginEnabled = !multiLoginEnabled
        loginValue?.isOTPEnabled = multiLoginEnabled
        loginValue?.multiLoginButtonText = multiLoginButtonText
        // Any typed OTP is cleared before the redraw, so it does not carry over into the other
        // method.
        binding.amsLoginView.justClearOTP()
        binding.amsLoginView.refreshLoginView()
    }

    override fun loginExistingUser(email: String, password: String) {
        hideKeyboard()
        // Short passwords are rejected locally without a request. With a limit of N, a password of
        // N-1 characters shows the inline error, and one of exactly N characters is sent.
        if (password.length < API.PASSWORD_CHARACTER_LIMIT) {
            binding.amsLoginView.displayInlineError(resources.getString(R.string.ams_login_password_error, API.PASSWORD_CHARACTER_LIMIT))
        } else {
            binding.progressBar.visibility = View.VISIBLE
            // login_type 0 marks an email/password login, where the Google path uses 1. The social
            // fields go as empty strings, not left out.
            val loginValues = HashMap<String?, Any?>().apply {
                put("email_address", email)
                put("password", password)
                put("login_type", 0)
                put("social_access_token", "")
                put("social_id", "")
            }
            viewModel.loginWithMapValues(loginValues, API.amsMasterToken)
        }
    }

    /**
     * The otpResponse observer hides the progress bar and refreshes the view once the request
     * answers.
     */
    override fun resendOTP(email: String) {
        CommonUtils.showLogs("[OTPLogin] Request OTP for $email")
        hideKeyboard()
        binding.progressBar.visibility = View.VISIBLE
        viewModel.resendOTP(email, API.amsMasterToken)
    }

    override fun verifyOTP(email: String, otp: String) {
        CommonUtils.showLogs("[OTPLogin] Verify OTP for $email")
        hideKeyboard()
        binding.progressBar.visibility = View.VISIBLE
        viewModel.verifyOTP(email, otp, API.amsMasterToken)
    }

    /**
     * The result arrives through the shared response observers.
     */
    override fun registerNewUser(email: String, password: String) {
        hideKeyboard()
        binding.progressBar.visibility = View.VISIBLE
        viewModel.registerUser(email, password, API.amsMasterToken)
    }

    override fun openForgotPasswordScreen(email: String) {
        hideKeyboard()
        ForgotPasswordFragment().also {
            // The typed email goes under "email_address" so the next screen can prefill it.
            it.arguments = Bundle().apply { putString("email_address", email) }
            showFragment(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results carrying RC_SIGN_IN are handled. Other request codes go only to the
        // superclass.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException on a failed sign-in, which is handled below. A
                // missing email, token or id is sent as an empty string.
                val account = task.getResult(ApiException::class.java)
                binding.progressBar.visibility = View.VISIBLE
                val loginValues = HashMap<String?, Any?>().apply {
                    put("email_address", account.email ?: "")
                    put("password", "")
                    put("login_type", 1)
                    put("social_access_token", account.idToken ?: "")
                    // This path sends google_social_id, while the password path sends social_id.
                    put("google_social_id", account.id ?: "")
                }
                viewModel.loginWithMapValues(loginValues, API.amsMasterToken)
            } catch (e: ApiException) {
                e.printStackTrace()
                // The user sees the Google status code, and the same text is logged.
                showErrorPopup(
                    "Error Contacting Google",
                    "signInResult:failed code=" + e.statusCode
                )
                SentryLogcatAdapter.e("Google Sign in Failure", "signInResult:failed code=" + e.statusCode)
            }
        }
    }

    override fun openPrivacyPolicy() {
        // A missing settings object gives a null URL, and openCmsContent then returns without
        // opening anything.
        val type = settingsResponse?.general1?.privacy_policy_object?.type
        val url = settingsResponse?.general1?.privacy_policy_object?.value
        val title = getString(R.string.ams_privacy_policy)
        openCmsContent(type, url, title)
    }

    override fun openTnc() {
        val type = settingsResponse?.general1?.terms_and_conditions_object?.type
        val url = settingsResponse?.general1?.terms_and_conditions_object?.value
        val title = getString(R.string.ams_terms_amp_conditions)
        openCmsContent(type, url, title)
    }

    override fun closeLoginScreen() {
        hideKeyboard()

        // With exitOnDismiss set, closing only asks to exit and never navigates back.
        if (exitOnDismiss) {
            showExitPopup()
        } else {
            leaveLoginScreen()
        }
    }

    /** Leaves the login screen after a close or a sign-in. */
    fun leaveLoginScreen() {
        // A pending action, if one ran, replaces all other navigation.
        if (runPendingAction()) return
        if (returnToHome) {
            val activity = requireActivity()
            val intent = Intent(activity, HomeActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK drops the current task, so HomeActivity becomes the
                // root and back cannot return to the login screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
        } else {
            (requireActivity() as HomeActivity).removeFragment(this)
        }
    }

    // Runs and clears the action left pending in the shared session store, if any.
    fun runPendingAction(): Boolean {
        // Outside HomeActivity the pending action is left untouched, so it can still run later.
        if (requireActivity() !is HomeActivity) return false
        val action = sessionStore.pendingAction
        // The action is cleared before it is invoked, so it runs at most once even if it throws or
        // leads back here.
        sessionStore.pendingAction = null
        if (action == null) return false
        // A failed removal is only logged and the action still runs. The method returns true even
        // if the action throws.
        try {
            hideKeyboard()
            (requireActivity() as HomeActivity).removeFragment(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            action.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments mean false.
        exitOnDismiss = arguments?.getBoolean("iap_app_launch_exit_on_dismiss", false) ?: false
        // Settings are read once here, before the view exists, so onViewCreated can build the
        // config from them.
        settingsResponse = APIData.getInstance().getSettingsData(requireContext())

        arguments?.let {
            bookmarkItemId = it.getString("bookmark_item_id")
            bookmarkAction = it.getBoolean("bookmark_action", false)
        }

    }

    /** Back runs the opener's onBackAction, else the pending action, else the close. */
    override fun handleBackPressed() {
        // The return stops the pending action and close logic from also running. onBackAction is
        // not cleared.
        onBackAction?.let { removeSelf(); it(); return }
        if (runPendingAction()) return
        closeLoginScreen()
    }

    override fun onResume() {
        super.onResume()
        // Both onStart and onResume hide the navigation, so it stays hidden whenever the fragment
        // becomes visible again.
        hideHomeNavigation()
    }

    override fun onStart() {
        super.onStart()
        hideHomeNavigation()
    }

    override fun onStop() {
        super.onStop()
        // Navigation comes back only when no other login, forgot-password or logout fragment is
        // still added. For example, opening ForgotPasswordFragment on top keeps the toolbar
        // hidden.
        if (requireActivity() !is HomeActivity) return
        val isLoginOnTop = parentFragmentManager.fragments.any {
            it !== this && it.isAdded && (it is LoginFragment || it is ForgotPasswordFragment || it is LogoutFragment)
        }
        if (isLoginOnTop) {
            return
        }
        (requireActivity() as HomeActivity).showToolbar()
        (activity as HomeActivity).setBottomNavVisibility(View.VISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.log("[DynamicFontManager] [LoginFragment] 🚀 === LoginFragment onViewCreated ===")
        // Only a MainActivity host is told the login screen opened.
        if (requireActivity() is MainActivity) {
            (activity as MainActivity).onLoginScreenOpened()
        }

        // Only the label stored in the config changes here; the view is not refreshed by this
        // observer.
        sessionStore.otpModeEnabled.observe(viewLifecycleOwner, Observer {
            otpLoginMode = it == true
            loginValue?.multiLoginButtonText = multiLoginButtonText
        })

        // The path is aws_url/user_id/app_id/<background dir>, then the image name is appended.
        // Nulls turn into the text "null" inside the string. A slash is added unless the
        // directory part already ends with one, so the image name follows a slash.
        val url = settingsResponse?.run {
            ((aws_url + "/" + user_id + "/" + app_id + "/" + aws_directory?.login_screen?.background).let {
                // Example: aws_url "h", user_id 5, app_id 9 and background "bg" give "h/5/9/bg/",
                // and the image "a.png" makes "h/5/9/bg/a.png". Without settings the URL is an
                // empty string.
                if (it.endsWith("/")) it else "$it/"
            } + appearance?.login_module?.login_screen_bg_image).also {
                CommonUtils.showLogsError("Url for loading image is -------$it")
            }
        } ?: ""

        // "up" maps to top, "down" or "bottom" maps to bottom, and any other value, including
        // null, centres the form.
        val layout = when (settingsResponse?.appearance?.login_module?.login_screen_layout) {
            "up" -> AMSViewUtils.LoginLayoutPosition.TOP
            "down", "bottom" -> AMSViewUtils.LoginLayoutPosition.BOTTOM
            else -> AMSViewUtils.LoginLayoutPosition.CENTER
        }

        // toString lets a non-string value still match. Null or an unknown shape falls back to
        // circle.
        val iconShape = when (settingsResponse?.appearance?.login_module?.login_screen_social_icons_shape?.toString()) {
            "oval" -> AMSViewUtils.SocialLoginIconType.OVAL
            "circle" -> AMSViewUtils.SocialLoginIconType.CIRCLE
            "square" -> AMSViewUtils.SocialLoginIconType.SQUARE
            "rectangle" -> AMSViewUtils.SocialLoginIconType.RECTANGLE
            else -> AMSViewUtils.SocialLoginIconType.CIRCLE
        }

        val isStacked = ValueUtils.toBoolean(settingsResponse?.appearance?.login_module?.login_screen_social_icons_stack_status)

        val settings = settingsResponse?.general1?.login_settings
        val isGoogle: Boolean
        val isFacebook: Boolean
        val isEmailEnabled: Boolean
        val showSocialIcon: Boolean
        val isOrVisible: Boolean
        // Email login stays on whenever the layout string is null or empty, whatever
        // enable_login_with_email says. Social icons hide only when both provider flags equal 0.
        // The "or" divider needs email and social icons together.
        if (settings != null) {
            isGoogle = ValueUtils.toBoolean(settings.social_login_google_allowed_bool)
            isFacebook = ValueUtils.toBoolean(settings.social_login_fb_allowed_bool)
            isEmailEnabled =
                settingsResponse?.appearance?.login_module?.login_screen_layout.isNullOrEmpty() ||
                        ValueUtils.toBoolean(settings.enable_login_with_email)
            showSocialIcon = !(settings.social_login_fb_allowed_bool == 0 && settings.social_login_google_allowed_bool == 0)
            isOrVisible = isEmailEnabled && showSocialIcon
        } else {
            showSocialIcon = false
            isGoogle = false
            isFacebook = false
            isOrVisible = false
            isEmailEnabled = true
        }
        var offlineErrorString = getString(R.string.msg_b2c_login_failure)
        // The default text is replaced when the callback delivers the downloaded language text.
        AMSLanguageUtils.downloadLanguageStaticModel(getString(R.string.msg_b2c_login_failure)) {
            offlineErrorString = it
        }
        // With exitOnDismiss set, cancel is always hidden. Online, the guest browsing flag
        // decides, and it defaults to true when absent. Offline, cancel is hidden unless offline
        // mode is enabled, in which case the same guest rule applies.
        val showCancel = if (!exitOnDismiss) {
            val hasNet = AppLogger.isOnline(requireContext())
            if (hasNet) {
                settingsResponse?.general1?.login_settings?.guest_browsing_allowed_bool?.let { ValueUtils.toBoolean(it) } ?: true
            } else {
                if (!ValueUtils.toBoolean(settingsResponse?.general1?.enable_offline_mode)) {
                    false
                } else {
                    settingsResponse?.general1?.login_settings?.guest_browsing_allowed_bool?.let { ValueUtils.toBoolean(it) } ?: true
                }
            }
        } else false

        // The listener is set before the screen opens, so the view's first callbacks reach this
        // fragment.
        binding.amsLoginView.setListener(this)
        AppLogger.log("[DynamicFontManager] [LoginFragment] 📱 About to call openLoginScreen")
        AppLogger.log("[DynamicFontManager] [LoginFragment] 📱 binding.amsLoginView: ${binding.amsLoginView}")
        val value = AMSLoginValue().apply {
            this.backgroundImage = url
            this.appLogoImage = ""
            this.andText = getString(R.string.ams_and)
            this.continueButtonText = getString(R.string.its_continue)
            this.emailHint = getString(R.string.ams_email)
            this.forgotPasswordString = getString(R.string.ams_forgot_password)
            this.isFacebookLoginEnabled = isFacebook
            this.isGoogleLoginEnabled = isGoogle
            this.isShowEmailGroup = isEmailEnabled
            this.isShowOrGroup = isOrVisible
            this.isShowSocialIcon = showSocialIcon
            // The terms line shows when either the privacy or the terms URL is present. The text
            // for a missing one is left blank.
            this.isTncEnabled = !(settingsResponse?.general1?.privacy_policy_object?.value.isNullOrEmpty() &&
                        settingsResponse?.general1?.terms_and_conditions_object?.value.isNullOrEmpty())
            this.isShowForgotPassword = true
            this.isOTPEnabled = multiLoginEnabled
            // Whether the toggle is offered comes from settings. Which method is active comes from
            // the local flag above.
            this.isMultiLoginMethodEnabled = ValueUtils.toBoolean(settingsResponse?.general1?.login_settings?.login_with_otp)
            this.multiLoginButtonText = this@LoginFragment.multiLoginButtonText
            this.layoutPosition = layout

            this.newPasswordHint = getString(R.string.ams_password_hint)
            this.passwordHint = getString(R.string.ams_password_hint)
            this.privacyPolicyText = if (settingsResponse?.general1?.privacy_policy_object?.value.isNullOrEmpty())
                "" else getString(R.string.ams_privacy_policy)
            this.isShowCancelButton = showCancel
            this.socialIconShape = iconShape
            this.isStackStatus = isStacked
            this.termsAndConditionsText = if (settingsResponse?.general1?.terms_and_conditions_object?.value.isNullOrEmpty())
                "" else getString(R.string.ams_terms_amp_conditions)
            this.tncFullText = getString(R.string.ams_signup_agree_text)
            this.emptyEmailErrorString = getString(R.string.ams_email_empty_error)
            this.invalidEmailErrorString = getString(R.string.its_invalid_email_id)
            this.emptyPasswordErrorString = getString(R.string.ams_password_empty_error)
            // These reassign the two hints set earlier in this block, and these later values are
            // the ones the view receives.
            newPasswordHint = getString(R.string.its_repeat_new_password)
            passwordHint = getString(R.string.ams_password_hint)
            this.offlineErrorString = offlineErrorString
            this.passwordCharacterLimit = API.PASSWORD_CHARACTER_LIMIT
            this.invalidPasswordLengthErrorMessage = resources.getString(R.string.ams_login_password_error, API.PASSWORD_CHARACTER_LIMIT)

            // Missing button colour data falls back to opaque black.
            val buttonAppData = settingsResponse?.appearance?.login_module?.login_screen_button_color_object?.app_data
            if (buttonAppData != null) {
                this.buttonColorObject = AppColors.fromAppData(buttonAppData)
            } else {
                this.buttonColorObject = AppColors.fromHex("#000000", "1")
            }

            val buttonTextAppData = settingsResponse?.appearance?.login_module?.login_screen_button_text_color_object?.app_data
            // White text is used both when the data is missing and when its colour list is empty.
            // Only the first colour is taken.
            this.buttonTextColorObject = if (buttonTextAppData == null) {
                AppColors.fromHex("#FFFFFF", "1").colorList?.get(0)
            } else if (ValueUtils.isNotNullOrEmpty(AppColors.fromAppData(buttonTextAppData).colorList)) {
                AppColors.fromAppData(buttonTextAppData).colorList?.get(0)
            } else {
                AppColors.fromHex("#FFFFFF", "1").colorList?.get(0)
            }

            val primaryAppData = settingsResponse?.appearance?.login_module?.login_screen_primary_text_color_object?.app_data
            // The fallback is used when the data is missing or its colour list is empty, so the !!
            // below only runs on a non-empty list.
            this.primaryTextColorObject = if (primaryAppData != null &&
                ValueUtils.isNotNullOrEmpty(AppColors.fromAppData(primaryAppData).colorList)
            ) {
                AppColors.fromAppData(primaryAppData).colorList!!.first()
            } else {
                AppColors.fromHex("#000000", "1F").colorList?.get(0)
            }

            val secondaryAppData = settingsResponse?.appearance?.login_module?.login_screen_secondary_text_color_object?.app_data
            this.secondaryTextColorObject = if (secondaryAppData != null &&
                ValueUtils.isNotNullOrEmpty(AppColors.fromAppData(secondaryAppData).colorList)
            ) {
                AppColors.fromAppData(secondaryAppData).colorList!!.first()
            } else {
                AppColors.fromHex("#A1A1A1", "1F").colorList?.get(0)
            }

            // The cross background reuses the button colour data and takes its first colour, with
            // a grey fallback.
            val crossAppData = settingsResponse?.appearance?.login_module?.login_screen_button_color_object?.app_data
            this.crossBackGroundColorObject = if (crossAppData != null &&
                ValueUtils.isNotNullOrEmpty(AppColors.fromAppData(crossAppData).colorList)
            ) {
                AppColors.fromAppData(crossAppData).colorList!!.first()
            } else {
                AppColors.fromHex("#A1A1A1", "1").colorList?.first()
            }
        }
        // Kept so multiLoginButtonAction and the OTP-mode observer can change the config the view
        // already holds.
        loginValue = value
        binding.amsLoginView.openLoginScreen(value)

        settingsResponse?.general1?.login_settings?.social_login_google_allowed_bool

        viewModel.otpResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            binding.amsLoginView.refreshLoginView()
        })

        viewModel.loginResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            // Success needs status 200 and a non-empty access token. Anything else shows the
            // server message under an empty title.
            if (it.status == 200 && !it.access_token.isNullOrEmpty()) {
                onLoginSuccess(it)
            } else {
                showErrorPopup("", it.message ?: "")
            }
        })

        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            // When message is empty, error becomes the description. Otherwise error is the title
            // and message the body.
            if (it.message.isNullOrEmpty()) {
                showErrorPopup("", it.error ?: "")
            } else {
                showErrorPopup(it.error ?: "", it.message)
            }
        })

        viewModel.failureResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            showErrorPopup(it.error ?: "", it.message ?: "")
        })

        viewModel.contentResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            // The triple holds the type, the URL and the title, in that order.
            openCmsContent(it.first, it.second, it.third)
        })

        sessionStore.sessionResponse.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
            // Status 200 rebuilds LoginData from the session and runs the same success path. Any
            // other status only hides the progress bar.
            if (it.status == 200) {
                onLoginSuccess(LoginData().apply {
                    users_id = it.users_id
                    access_token = it.access_token
                    token_type = it.token_type
                })
            }
        })

    }

    /**
     * A flag goes to the shared preferences, the login data is stored as JSON, and then the token
     * is set. The token is "token_type access_token", for example "Bearer abc". The chained
     * invokeOnCompletion runs whether that job succeeds, fails or is cancelled. The isAdded check
     * stops leaveLoginScreen from calling requireActivity after the fragment has been detached.
     */
    fun onLoginSuccess(loginData: LoginData) {
        val prefs = requireContext().getSharedPreferences(
            "CMS_SHARED_PREFERENCES",
            Context.MODE_PRIVATE
        )

        prefs.edit {
            putBoolean("isLoggedIn", true)
        }

        APIData.getInstance()
            .run {
                setLoginData(requireContext(), Gson().toJson(loginData))
                viewModel.setToken("${loginData.token_type} ${loginData.access_token}", API.amsMasterToken)
            }
            // The screen is left once the profile is stored, as its close leaves it.
            .invokeOnCompletion { if (isAdded) leaveLoginScreen() }

    }

    fun openCmsContent(type: String?, url: String?, title: String?) {
        // An empty or null URL opens nothing.
        if (url.isNullOrEmpty()) return

        // The type is lowercased, so "CMS_POST" matches. cms_post passes the value as a post id
        // and cms_page as a page id. Every other type, including null, opens it as a web URL.
        showFragment(when (type?.lowercase()) {
            "cms_post" -> CmsPostFragment().apply {
                arguments = Bundle().apply {
                    putString(API.POST_ID, url)
                    putString(API.POST_TITLE, title)
                }
            }

            "cms_page" -> CmsPostFragment().apply {
                arguments = Bundle().apply {
                    putString(API.PAGE_ID, url)
                    putString(API.POST_TITLE, title)
                }
            }

            "web_view", null -> WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                    putString(API.POST_TITLE, title)
                }
            }

            else -> WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                    putString(API.POST_TITLE, title)
                }
            }
        })
    }

    fun showFragment(fragment: BaseFragment<*, *, *>) {
        // Inside HomeActivity the fragment is added by the base class. Elsewhere it goes into
        // layoutContainer and onto the back stack, so back pops it.
        if (requireActivity() is HomeActivity) {
            addFragment(fragment)
        } else {
            parentFragmentManager.commit {
                add(R.id.layoutContainer, fragment)
                addToBackStack(fragment.javaClass.simpleName)
            }
        }
    }

    /**
     * If the bottom sheet cannot be shown, the description falls back to a short toast. The
     * listener only dismisses the sheet.
     */
    fun showErrorPopup(title: String?, description: String?) {
        try {
            val dialog = BottomSheetCommonFragment()
            dialog.arguments = Bundle().apply {
                putString("bottom_sheet", "custom_popup")
            }
            val config = BottomSheetModel().apply {
                setDialogTitle(title)
                setDialogDescription(description)
                setShowCrossButton(true)
            }
            dialog.setConfig(config)
            dialog.show(requireActivity().supportFragmentManager, dialog.tag)
            dialog.setListener {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), description ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener set here closes every activity in the task. If the sheet cannot be shown, the
     * app exits at once.
     */
    fun showExitPopup() {
        try {
            val dialog = BottomSheetCommonFragment()
            dialog.setArguments(Bundle().apply {
                putString("bottom_sheet", "custom_popup")
            })
            dialog.setConfig(BottomSheetModel().apply {
                setDialogTitle(getString(R.string.iap_exit_title))
                setDialogDescription(getString(R.string.iap_exit_message))
                setShowCrossButton(true)
                setPositiveButtonText(getString(R.string.iap_exit_ok))
                setNegativeButtonText(getString(R.string.legal_cancel))
                setCancellableOnTouchOutside(false)
            })
            dialog.show(requireActivity().supportFragmentManager, dialog.tag)
            dialog.setListener {
                dialog.dismiss()
                requireActivity().finishAffinity()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            requireActivity().finishAffinity()
        }
    }

    fun hideHomeNavigation() {
        // Other hosts are left alone, since only HomeActivity has this toolbar and bottom nav.
        if (requireActivity() is HomeActivity) {
            (requireActivity() as HomeActivity).hideToolbar()
            (requireActivity() as HomeActivity).setBottomNavVisibility(View.GONE)
        }
    }

    private fun hideKeyboard() {
        // Returns quietly when the view or the activity is already gone, so callbacks after
        // teardown do not throw.
        val view = view ?: return
        val activity = activity ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            view.windowToken, 0
        )
    }

}

/**
 * onActivityResult acts on sign-in results only when they carry this code.
 */
private const val RC_SIGN_IN = 102
