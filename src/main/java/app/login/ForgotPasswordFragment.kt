/*
 * Two password screens built on BaseFragment, each with a LoginViewModel and a LoginRepository
 * over the API interface. ForgotPasswordFragment fills the library's forgot-password view with the
 * email argument and receives its send, verify and close callbacks. It shows the progress bar,
 * calls the view model with the master token and passes both LiveData results to
 * ForgotPasswordCallback. LogoutFragment builds a password field, an error line and a Save button
 * in code, sends the reset token with the new password and reacts to the result.
 */
package app.login

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.base.BaseFragment
import app.viewmodel.SessionStore
import app.zaltedor.android.databinding.FragmentForgotPasswordBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.Resource
import com.appmysite.baselibrary.forgotPassword.AMSForgotPasswordListener
import com.appmysite.baselibrary.forgotPassword.AMSForgotValue
import prefs.PrefsHelper
import repository.LoginRepository
import viewmodel.LoginViewModel

/**
 * Forgot password for the "email_address" argument: sends an OTP, verifies it and opens the reset
 * screen; ForgotPasswordCallback kinds 0 and 1 handle the two results.
 */
class ForgotPasswordFragment : BaseFragment<LoginViewModel, FragmentForgotPasswordBinding, LoginRepository>(),
    AMSForgotPasswordListener {
    /**
     * Null until onViewCreated; sendOTP then keeps its email in step with the address the user
     * actually submitted.
     */
    var forgotValue: AMSForgotValue? = null

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun createRepository(): PrefsHelper = LoginRepository(remoteDataSource.buildApi(ApiInterface::class.java))

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentForgotPasswordBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or no "email_address" key the email stays null and the view starts
        // empty.
        forgotValue = AMSForgotValue().apply { email = arguments?.getString("email_address") }
        // Makes this fragment the receiver of the view's sendOTP, verifyOTP and close callbacks.
        binding.amsForgotPassword.setListener(this)
        binding.amsForgotPassword.createForgotPassword(forgotValue!!)
        // Each emission gets a fresh ForgotPasswordCallback of kind 0; tying it to
        // viewLifecycleOwner ends the observation when the view is destroyed.
        viewModel.forgotPasswordResponse.observe(viewLifecycleOwner) { ForgotPasswordCallback(this, 0).invoke(it) }
        viewModel.verifyForgotPasswordResponse.observe(viewLifecycleOwner) { ForgotPasswordCallback(this, 1).invoke(it) }
    }

    override fun sendOTP(email: String) {
        forgotValue?.email = email
        // Nothing in this class hides the bar again; that is left to the result handling.
        binding.progressBar.visibility = View.VISIBLE
        viewModel.forgotPassword(email, API.amsMasterToken)
    }

    override fun verifyOTP(email: String, otp: String) {
        binding.progressBar.visibility = View.VISIBLE
        viewModel.verifyForgotPasswordOTP(email, otp, API.amsMasterToken)
    }

    /**
     * Closing drops this fragment through BaseFragment's removeFragment.
     */
    override fun closeForgotPasswordScreen() = removeFragment(this)
}

/**
 * The reset-password screen opened with "reset_token". A saved password signs the user out and
 * returns to the login screen (`TargetAction` kind 16).
 */
class LogoutFragment : BaseFragment<LoginViewModel, ScreenBinding, LoginRepository>() {
    /**
     * Activity-scoped, so it is the same SessionStore instance that other fragments of this
     * activity get.
     */
    val sessionStore: Lazy<SessionStore> = activityViewModels()

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun createRepository(): PrefsHelper = LoginRepository(remoteDataSource.buildApi(ApiInterface::class.java))

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = ScreenBinding.inflate(inflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.title.text = "Reset password"
        // Each add appends below the title, giving title, password, error line, then the Save
        // button.
        val password = binding.add(EditText(requireContext())).apply {
            hint = "New password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val error = binding.add(TextView(requireContext()))
        binding.button("Save") {
            val text = password.text.toString()
            // An empty password sends nothing; a missing "reset_token" is sent as an empty string.
            if (text.isNotEmpty()) viewModel.resetPassword(arguments?.getString("reset_token").orEmpty(), text, API.amsMasterToken)
        }
        // Only Success and Failure are handled; any other Resource value is ignored.
        viewModel.resetPasswordResponse.observe(viewLifecycleOwner) {
            when (it) {
                is Resource.Success<*> -> TargetAction(this, 16).invoke()
                is Resource.Failure -> error.text = it.errorBody?.message ?: "Something went wrong"
            }
        }
    }

    /**
     * Lets code outside the fragment push a screen through BaseFragment's addFragment.
     */
    fun openFragment(fragment: Fragment) = addFragment(fragment)
}
