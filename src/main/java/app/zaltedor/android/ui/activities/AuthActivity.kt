package app.zaltedor.android.ui.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.login.TargetAction
import app.login.MyAppsFragment
import app.zaltedor.android.R

/**
 * Sign-in host for the demo build: opens MyAppsFragment in layoutContainer. The "FromStartUp"
 * extra (true when absent) is handed to it as an argument.
 */
class AuthActivity : FragmentActivity() {
    /** The screen on top of layoutContainer. */
    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.layoutContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // Only on a fresh start; after recreation the fragment manager restores MyAppsFragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = MyAppsFragment()
            fragment.arguments = Bundle().apply {
                putBoolean("FromStartUp", intent.getBooleanExtra("FromStartUp", true))
            }
            supportFragmentManager.beginTransaction().replace(R.id.layoutContainer, fragment).commit()
        }
    }

    /** Coming back to this screen refreshes the app list. */
    override fun onRestart() {
        super.onRestart()
        // onRestart follows onStop, so this runs on every return to this screen, never on first
        // launch.
        TargetAction(this, 9).invoke()
    }

    fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().add(R.id.layoutContainer, fragment).addToBackStack(null).commit()
    }
}
