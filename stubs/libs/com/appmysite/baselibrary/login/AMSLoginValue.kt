// Stand-in for the maker's base library com.appmysite.baselibrary.login (not served): what the
// login screen shows, and the listener the screen's controls report to.
package com.appmysite.baselibrary.login

import com.appmysite.baselibrary.model.AMSColorItem
import com.appmysite.baselibrary.model.AMSColorModel
import com.appmysite.baselibrary.utils.AMSViewUtils

class AMSLoginValue {
    var backgroundImage: String? = null
    var appLogoImage: String? = null
    var andText: String? = null
    var continueButtonText: String? = null
    var emailHint: String? = null
    var passwordHint: String? = null
    var newPasswordHint: String? = null
    var forgotPasswordString: String? = null
    var multiLoginButtonText: String? = null
    var privacyPolicyText: String? = null
    var termsAndConditionsText: String? = null
    var tncFullText: String? = null
    var emptyEmailErrorString: String? = null
    var invalidEmailErrorString: String? = null
    var emptyPasswordErrorString: String? = null
    var offlineErrorString: String? = null
    var invalidPasswordLengthErrorMessage: String? = null
    var passwordCharacterLimit = 8
    var isFacebookLoginEnabled = false
    var isGoogleLoginEnabled = false
    var isShowEmailGroup = true
    var isShowOrGroup = false
    var isShowSocialIcon = false
    var isTncEnabled = false
    var isShowForgotPassword = true
    var isOTPEnabled = false
    var isMultiLoginMethodEnabled = false
    var isShowCancelButton = false
    var isStackStatus = false
    var layoutPosition = AMSViewUtils.LoginLayoutPosition.CENTER
    var socialIconShape = AMSViewUtils.SocialLoginIconType.CIRCLE
    var buttonColorObject: AMSColorModel? = null
    var buttonTextColorObject: AMSColorItem? = null
    var primaryTextColorObject: AMSColorItem? = null
    var secondaryTextColorObject: AMSColorItem? = null
    var crossBackGroundColorObject: AMSColorItem? = null
}

interface AMSLoginListener {
    fun onEmailEntered(email: String)
    fun loginExistingUser(email: String, password: String)
    fun registerNewUser(email: String, password: String)
    fun resendOTP(email: String)
    fun verifyOTP(email: String, otp: String)
    fun openForgotPasswordScreen(email: String)
    fun openPrivacyPolicy()
    fun openTnc()
    fun closeLoginScreen()
    fun multiLoginButtonAction()
    fun performGoogleLogin()
}
