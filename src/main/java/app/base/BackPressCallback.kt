package app.base

import androidx.activity.OnBackPressedCallback

/** Back-press callback BaseFragment registers for itself; it hands the press to the fragment. */
class BackPressCallback(private val fragment: BaseFragment<*, *, *>) : OnBackPressedCallback(true) {
    /**
     * Enabled from construction (true), so every back press goes to the fragment.
     */
    override fun handleOnBackPressed() = fragment.handleBackPressed()
}
