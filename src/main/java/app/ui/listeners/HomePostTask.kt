package app.ui.listeners

import app.zaltedor.android.ui.activities.HomeActivity

/**
 * Posted on mainLayout after a session refresh (kind 0): reloads the bottom tab at [index], unless
 * a screen such as the login is stacked over it.
 */
class HomePostTask(private val activity: HomeActivity, private val kind: Int, private val index: Int) : Runnable {
    override fun run() {
        // Any kind other than 0 does nothing; a non-empty back stack means another screen is on
        // top.
        if (kind == 0 && activity.supportFragmentManager.backStackEntryCount == 0) activity.selectTab(index)
    }
}
