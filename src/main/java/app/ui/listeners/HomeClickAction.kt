/*
 * Runs one of several home-screen actions, chosen by actionId, as a no-argument function. Id 0
 * opens all apps after a long-press haptic. Id 1 is the chat entry. Id 3 loads Callback, and id 2
 * and every other id load a PostFragment.
 */
package app.ui.listeners

import android.os.Bundle
import android.view.HapticFeedbackConstants

import app.zaltedor.android.network.API
import app.zaltedor.android.ui.activities.HomeActivity
import app.login.Callback
import app.login.PostFragment
import logging.AppLogger

class HomeClickAction(private val activity: HomeActivity, private val actionId: Int) : () -> Unit {
    override fun invoke() {
        when (actionId) {
            0 -> {
                activity.allAps.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                activity.openAllApps()
            }
            1 -> {
                AppLogger.log("Inside Click chat")
                // Id 4 has no branch of its own, so this follow-up falls to the else case and
                // opens a PostFragment.
                val chatAction = HomeClickAction(activity, 4)
                // Runs the chat action directly unless the activity takes it over
                if (!activity.handleGuestRestriction("chat", null, chatAction, null, false)) {
                    chatAction.invoke()
                }
            }
            2 -> {
                val postFragment = PostFragment()
                val bundle = Bundle()
                // The FROM_BOTTOM flag is set to false in the arguments before the fragment
                // reaches loadFragment.
                bundle.putBoolean(API.FROM_BOTTOM, false)
                postFragment.setArguments(bundle)
                activity.loadFragment(postFragment)
            }
            3 -> {
                activity.loadFragment(Callback())
            }
            else -> {
                val postFragment = PostFragment()
                val bundle = Bundle()
                bundle.putBoolean(API.FROM_BOTTOM, false)
                postFragment.setArguments(bundle)
                activity.loadFragment(postFragment)
            }
        }
    }
}
