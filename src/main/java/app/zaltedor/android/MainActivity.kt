package app.zaltedor.android

import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import app.login.TargetAction
import app.login.SplashFragment
import com.appmysite.baselibrary.floatingIcon.AMSFloatingView

/**
 * Launcher: shows SplashFragment in fragmentContainer, with a progress bar while the splash loads
 * and an overlay (group/progressOverlay) for the language download.
 */
class MainActivity : FragmentActivity() {
    lateinit var progressbar: View
    lateinit var progressOverlay: ComposeView
    lateinit var group: View
    lateinit var allAps: AMSFloatingView
    var loaded = false
    var languageReady = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // requireViewById throws if activity_main lacks any of these ids.
        progressbar = requireViewById(R.id.progressBar)
        progressOverlay = requireViewById(R.id.progressOverlay)
        group = requireViewById(R.id.group)
        allAps = requireViewById(R.id.allAps)
        // The all-apps button is shown only while a multisite store is chosen; it clears that
        // choice and reopens sign-in.
        if (getSharedPreferences("CMS_SHARED_PREFERENCES", MODE_PRIVATE).contains("multisite_selected")) {
            allAps.visibility = View.VISIBLE
        }
        // Kind 4 clears the multisite keys and opens AuthActivity.
        allAps.setOnClickListener { TargetAction(this, 4).invoke() }
        // Only on a first create; after recreation the fragment manager restores SplashFragment by
        // itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, SplashFragment()).commit()
        }
    }

    /** The login screen covers the splash, so the loading views go away. */
    fun onLoginScreenOpened() {
        // progressOverlay is left as it is.
        progressbar.visibility = View.GONE
        group.visibility = View.GONE
    }
}
