// Stand-in for the maker's base library com.appmysite.baselibrary.forgotPassword (not served): a plain
// form with the email field, a "send OTP" button and, once showOTPField is set, the OTP field with a
// verify button; taps go to AMSForgotPasswordListener.
package com.appmysite.baselibrary.forgotPassword

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener
import com.appmysite.baselibrary.utils.addButton
import com.appmysite.baselibrary.utils.addEdit
import com.appmysite.baselibrary.utils.addText

class AMSForgotValue {
    var email: String? = null
    var titleText: String? = "Forgot password"
    var emailHint: String? = "Email"
    var sendOTPText: String? = "Send OTP"
    var otpHint: String? = "OTP"
    var verifyText: String? = "Verify"
    var showOTPField = false
}

interface AMSForgotPasswordListener {
    fun sendOTP(email: String)
    fun verifyOTP(email: String, otp: String)
    fun closeForgotPasswordScreen()
}

class AMSForgotPasswordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: AMSForgotPasswordListener? = null
    private var otpField: EditText? = null
    private var errorText: TextView? = null

    init { orientation = VERTICAL }

    fun setListener(listener: AMSForgotPasswordListener) { this.listener = listener }

    fun createForgotPassword(value: AMSForgotValue) {
        removeAllViews()
        addView(AMSTitleBar(context).apply {
            setTitleBarStaticHeading(value.titleText)
            setTitleBarListener(object : AMSTitleBarListener {
                override fun onLeftButtonClick(leftButtonType: AMSTitleBar.LeftButtonType) {
                    listener?.closeForgotPasswordScreen()
                }
            })
        })
        errorText = addText("").apply { visibility = View.GONE }
        val emailField = addEdit(value.emailHint).apply { setText(value.email ?: "") }
        addButton(value.sendOTPText) {
            value.email = emailField.text.toString().trim()
            listener?.sendOTP(value.email!!)
        }
        otpField = null
        if (value.showOTPField) {
            val otp = addEdit(value.otpHint).also { otpField = it }
            addButton(value.verifyText) { listener?.verifyOTP(emailField.text.toString().trim(), otp.text.toString().trim()) }
        }
    }

    fun clearOTP() { otpField?.setText("") }

    fun displayInlineError(message: String) {
        errorText?.text = message
        errorText?.visibility = View.VISIBLE
    }
}
