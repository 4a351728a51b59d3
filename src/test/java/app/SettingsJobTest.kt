/*
 * Drives SettingsFragment inside a HomeActivity started through Home. Rows are clicked by their
 * visible text, and each click is checked for the fragment, intent or popup it produces.
 * Home.settings takes a block that edits the SettingsResponse, and a new SettingsFragment is
 * opened after each edit so the change is shown. Every screen a click pushes is popped again with
 * back(), so the next click still lands on the settings view.
 */
package app

import app.login.FeatureFragment
import app.login.LoginFragment
import app.login.MenuFragment
import app.login.MultisiteFragment
import app.login.MyOrdersFragment
import app.login.PostFragment
import app.login.SettingsFragment
import app.login.WebViewFragment
import app.zaltedor.android.network.API
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen and each row's action. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @After
    fun stop() = Home.stop()

    /**
     * Removes whatever fragment is on top and idles. Calls must pair one-to-one with the screens
     * opened before them.
     */
    private fun back(home: HomeActivity) {
        home.removeFragment(Home.top(home)!!)
        AppTest.idle()
    }

    @Test
    fun rowsOpenTheirScreens() {
        Home.settings()
        val home = Home.start()
        Home.click(home.bottomBar, "Settings")
        val settings = Home.top(home) as SettingsFragment
        val view = settings.requireView()
        assertTrue(Home.texts(view).containsAll(listOf("Settings", "Offline mode", "Push notifications", "Chat with us", "Appearance",
            "Restore purchases", "Terms and conditions", "Version 1")))
        // Under the default settings used here there is no Language row. The second test turns it
        // on with enable_language_selection = 1.
        assertNull(Home.find(view, "Language"))

        Home.click(view, "Chat with us")
        assertEquals("Chat with us", (Home.top(home) as PostFragment).requireArguments().getString(API.POST_TITLE))
        back(home)
        Home.click(view, "Appearance")
        assertTrue(Home.top(home) is FeatureFragment)
        back(home)
        Home.click(view, "Terms and conditions")
        assertEquals("https://zaltedor.example/terms", (Home.top(home) as WebViewFragment).requireArguments().getString("url"))
        back(home)
        // This row starts a system settings intent instead of pushing a fragment, so no back()
        // follows it.
        Home.click(view, "Push notifications")
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", Home.nextStarted(home)!!.action)

        // billing holds no purchases for this user
        Home.click(view, "Restore purchases")
        // The answer is a BottomSheetCommonFragment whose dialogDescription is checked. waitFor
        // lets it appear after the click returns.
        assertTrue(AppTest.waitFor {
            home.supportFragmentManager.fragments.filterIsInstance<BottomSheetCommonFragment>()
                .any { it.config.dialogDescription == "No purchases to restore." }
        })
        // offline mode is a premium feature: a guest is asked to sign in first
        Home.click(view, "Offline mode")
        assertTrue(AppTest.waitFor { Home.top(home) is LoginFragment })
    }

    /** Language label: current title, else current name, else default title, else default name; multisite and my-orders rows. */
    @Test
    fun languageLabelFallbacksAndMultisiteRule() {
        Home.settings { general1.enable_language_selection = 1 }
        val home = Home.start()
        // Clears every stored preference and writes only the given pairs. It then opens a fresh
        // SettingsFragment and returns the Language row text with the "Language" title stripped
        // off. The screen is popped before returning.
        fun label(vararg prefs: Pair<String, String>): String {
            Home.prefs().edit().clear().apply { prefs.forEach { putString(it.first, it.second) } }.apply()
            val view = Home.open(home, SettingsFragment()).requireView()
            return Home.find(view, "Language")!!.text.toString().removePrefix("Language").trim().also { back(home) }
        }
        assertEquals("Deutsch", label("defLanguageName" to "German", "defLanguageTitle" to "Deutsch"))
        assertEquals("German", label("defLanguageName" to "German"))
        // The current title wins even though a default title is also stored.
        assertEquals("Français", label("languageName" to "French", "languageTitle" to "Français", "defLanguageTitle" to "Deutsch"))
        // With no current title stored, the current name French wins over the default name German.
        assertEquals("French", label("languageName" to "French", "defLanguageName" to "German"))
        // nothing stored: the default language from the settings (en_US) is saved and shown
        assertEquals("English", label())
        assertEquals("English", Home.prefs().getString("defLanguageName", null))
        // With a language set, clicking the row pushes a MenuFragment. The two back() calls pop
        // the MenuFragment and the settings screen it was opened over.
        Home.click(Home.open(home, SettingsFragment()).requireView(), "Language")
        assertTrue(Home.top(home) is MenuFragment)
        back(home)
        back(home)

        // Applies change through Home.settings, then opens a new SettingsFragment and returns its
        // view. The caller must pop that view again.
        fun settingsView(change: SettingsResponse.() -> Unit) = Home.settings(change).let { Home.open(home, SettingsFragment()).requireView() }
        // the store switcher needs two or more connected stores
        val stores = { list: List<String> -> { s: SettingsResponse ->
            s.billing.subscription_add_ons.multisite_support_feature.status = 1
            s.billing.subscription_add_ons.multisite_support_feature.data.multisite_connected_stores = list
        } }
        // A single connected store shows no "All apps" row.
        assertNull(Home.find(settingsView { stores(listOf("a"))(this) }, "All apps"))
        back(home)
        Home.click(settingsView { stores(listOf("a", "b"))(this) }, "All apps")
        assertTrue(Home.top(home) is MultisiteFragment)
        // Two pops: first the MultisiteFragment, then the settings screen it was opened from.
        back(home)
        back(home)
        // my orders: only with the login module off and in-app purchases on
        Home.click(settingsView { general1.login_settings.disable_login_signup_module = 1 }, "My orders")
        assertTrue(Home.top(home) is MyOrdersFragment)
    }
}
