/*
 * Handles the steps of a forgot-password screen in one callback, the action code picking what
 * invoke does with its argument. Codes 0 and 1 take a Resource result: 0 on success clears and
 * rebuilds the form with the OTP field shown, and 1 on success opens LogoutFragment with the reset
 * token. Each then hands a message to AMSLanguageUtils.downloadLanguageStaticModel together with a
 * new callback coded 2, 3 or 4. Those codes treat the argument as text, shown as a toast for 2 and
 * 3 and as an inline form error for 4 and any other code.
 */
package app.login

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.zaltedor.android.R
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.models.login.VerifyForgotPasswordOTPData
import app.zaltedor.android.network.response.ErrorBody
import com.appmysite.baselibrary.forgotPassword.AMSForgotValue
import com.appmysite.baselibrary.utils.AMSLanguageUtils

class ForgotPasswordCallback(
    val owner: ForgotPasswordFragment,
    val action: Int
) : Function1<Any?, Unit> {
    override fun invoke(obj: Any?) {
        var errorBody: ErrorBody?
        when (action) {
            0 -> {
                val result = obj as Resource<*>?
                if (result != null) {
                    // The spinner is hidden for both success and failure, and a null result
                    // leaves it showing.
                    owner.binding.progressBar.setVisibility(View.GONE)
                    if (result is Resource.Success) {
                        owner.binding.amsForgotPassword.clearOTP()
                        // showOTPField is set before the form is rebuilt so the new form shows the
                        // OTP field; with no forgotValue nothing is rebuilt, but the message is
                        // still requested.
                        owner.forgotValue?.showOTPField = true
                        val forgotValue: AMSForgotValue? = owner.forgotValue
                        if (forgotValue != null) {
                            owner.binding.amsForgotPassword.createForgotPassword(forgotValue)
                        }
                        AMSLanguageUtils.downloadLanguageStaticModel(
                            owner.getString(R.string.enter_otp),
                            ForgotPasswordCallback(owner, 2)
                        )
                    } else if (result !is Resource.Failure) {
                        // A Resource that is neither Success nor Failure ends in
                        // NoWhenBranchMatchedException.
                        throw NoWhenBranchMatchedException()
                    } else {
                        errorBody = result.errorBody
                        // Without a message in the error body, a general error is shown.
                        AMSLanguageUtils.downloadLanguageStaticModel(
                            (if (errorBody != null) errorBody.message else null)?.ifEmpty { null } ?: "Something went wrong",
                            ForgotPasswordCallback(owner, 3)
                        )
                    }
                }
            }
            1 -> {
                val result = obj as Resource<*>?
                if (result != null) {
                    owner.binding.progressBar.setVisibility(View.GONE)
                    if (result is Resource.Success) {
                        val fragment: Fragment = LogoutFragment()
                        val bundle: Bundle = Bundle()
                        // The cast is unchecked; a Success whose value is not
                        // VerifyForgotPasswordOTPData fails when reset_token is read.
                        bundle.putString("reset_token", (result as Resource.Success<VerifyForgotPasswordOTPData>).value.reset_token)
                        fragment.setArguments(bundle)
                        owner.addFragment(fragment)
                    } else if (result !is Resource.Failure) {
                        throw NoWhenBranchMatchedException()
                    } else {
                        // A failure here goes to code 4, so it appears inline on the form, not as
                        // a toast as in code 0.
                        errorBody = result.errorBody
                        AMSLanguageUtils.downloadLanguageStaticModel(
                            (if (errorBody != null) errorBody.message else null)?.ifEmpty { null } ?: "Something went wrong",
                            ForgotPasswordCallback(owner, 4)
                        )
                    }
                }
            }
            2 -> {
                // obj must be a String, or the cast throws.
                Toast.makeText(owner.requireContext(), obj as String, Toast.LENGTH_LONG).show()
            }
            3 -> {
                Toast.makeText(owner.requireContext(), obj as String, Toast.LENGTH_LONG).show()
            }
            else -> {
                owner.binding.amsForgotPassword.displayInlineError(
                    obj as String
                )
            }
        }
    }
}
