// Stand-in for the maker's base library com.appmysite.baselibrary.login.AMSLoginView (not served):
// a plain form built from AMSLoginValue. Steps: email -> (password | OTP), after the app answers the
// email step with refreshLoginView(); every tap goes to AMSLoginListener.
package com.appmysite.baselibrary.login

import android.content.Context
import android.util.AttributeSet
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.appmysite.baselibrary.utils.AMSViewUtils
import com.appmysite.baselibrary.utils.CommonUtils
import com.appmysite.baselibrary.utils.addButton
import com.appmysite.baselibrary.utils.addEdit
import com.appmysite.baselibrary.utils.addText

class AMSLoginView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private enum class Step { EMAIL, PASSWORD, REGISTER, OTP }

    private var listener: AMSLoginListener? = null
    private var value = AMSLoginValue()
    private var step = Step.EMAIL
    /** The email step was sent to the app; its answer (refreshLoginView) moves to the next step. */
    private var awaitingAnswer = false
    private var otpMode = false
    private var email = ""
    private var otpField: EditText? = null
    private var errorText: TextView? = null

    init { orientation = VERTICAL }

    fun setListener(listener: AMSLoginListener) { this.listener = listener }

    fun openLoginScreen(value: AMSLoginValue) {
        this.value = value
        step = Step.EMAIL
        awaitingAnswer = false
        otpMode = value.isOTPEnabled
        render()
    }

    /** Redraws the form; after the email step it moves on to the password or OTP step. */
    fun refreshLoginView() {
        if (otpMode != value.isOTPEnabled) {
            otpMode = value.isOTPEnabled
            step = Step.EMAIL
            awaitingAnswer = false
        } else if (awaitingAnswer) {
            awaitingAnswer = false
            step = if (otpMode) Step.OTP else Step.PASSWORD
        }
        render()
    }

    fun justClearOTP() { otpField?.setText("") }

    fun displayInlineError(message: String) {
        errorText?.text = message
        errorText?.visibility = View.VISIBLE
    }

    private fun render() {
        removeAllViews()
        otpField = null
        gravity = when (value.layoutPosition) {
            AMSViewUtils.LoginLayoutPosition.TOP -> Gravity.TOP
            AMSViewUtils.LoginLayoutPosition.BOTTOM -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        val l = listener
        if (value.isShowCancelButton) addText("✕") { l?.closeLoginScreen() }
        errorText = addText("").apply { visibility = View.GONE }
        if (value.isShowEmailGroup) {
            when (step) {
                Step.EMAIL -> {
                    val emailField = addEdit(value.emailHint).apply { setText(email) }
                    styled(addButton(value.continueButtonText) { submitEmail(emailField.text.toString().trim()) })
                }
                Step.PASSWORD, Step.REGISTER -> {
                    addText(email) { step = Step.EMAIL; render() }
                    val password = addEdit(value.passwordHint, password = true)
                    val repeat = if (step == Step.REGISTER) addEdit(value.newPasswordHint, password = true) else null
                    styled(addButton(value.continueButtonText) {
                        val pw = password.text.toString()
                        when {
                            pw.isEmpty() -> displayInlineError(value.emptyPasswordErrorString ?: "")
                            repeat == null -> l?.loginExistingUser(email, pw)
                            repeat.text.toString() != pw -> displayInlineError("Passwords do not match")
                            else -> l?.registerNewUser(email, pw)
                        }
                    })
                    addText(if (step == Step.REGISTER) "Sign in" else "Register") {
                        step = if (step == Step.REGISTER) Step.PASSWORD else Step.REGISTER
                        render()
                    }
                    if (value.isShowForgotPassword) addText(value.forgotPasswordString) { l?.openForgotPasswordScreen(email) }
                }
                Step.OTP -> {
                    addText(email) { step = Step.EMAIL; render() }
                    val otp = addEdit("OTP").also { otpField = it }
                    styled(addButton(value.continueButtonText) {
                        val code = otp.text.toString().trim()
                        if (code.isNotEmpty()) l?.verifyOTP(email, code)
                    })
                    addText("Resend OTP") { l?.resendOTP(email) }
                }
            }
            if (value.isMultiLoginMethodEnabled) addText(value.multiLoginButtonText) { l?.multiLoginButtonAction() }
        }
        if (value.isShowSocialIcon && value.isGoogleLoginEnabled) addButton("Google") { l?.performGoogleLogin() }
        if (value.isTncEnabled) {
            addText(value.tncFullText)
            if (!value.privacyPolicyText.isNullOrEmpty()) addText(value.privacyPolicyText) { l?.openPrivacyPolicy() }
            if (!value.termsAndConditionsText.isNullOrEmpty()) addText(value.termsAndConditionsText) { l?.openTnc() }
        }
    }

    private fun submitEmail(entered: String) {
        email = entered
        when {
            entered.isEmpty() -> displayInlineError(value.emptyEmailErrorString ?: "")
            !Patterns.EMAIL_ADDRESS.matcher(entered).matches() -> displayInlineError(value.invalidEmailErrorString ?: "")
            !CommonUtils.checkForInternet(context) -> displayInlineError(value.offlineErrorString ?: "")
            else -> {
                awaitingAnswer = true
                if (otpMode) listener?.resendOTP(entered) else listener?.onEmailEntered(entered)
            }
        }
    }

    private fun styled(button: TextView) {
        value.buttonColorObject?.firstColor()?.let { button.setBackgroundColor(it) }
        value.buttonTextColorObject?.let { button.setTextColor(it.color) }
    }
}
