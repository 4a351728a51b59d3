package app.zaltedor.android.ui.activities

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.login.HomeFragment
import app.login.LoginFragment
import app.login.MultisiteFragment
import app.login.CmsPostFragment
import app.login.PostFragment
import app.login.SettingsFragment
import app.login.SideMenuFragment
import app.login.WebViewFragment
import app.ui.listeners.HomeClickAction
import app.ui.listeners.HomeResultHandler
import app.ui.listeners.NotificationClickHandler
import app.utils.AppColors
import app.viewmodel.SessionStore
import app.zaltedor.android.R
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.models.NotificationHandler
import app.zaltedor.android.network.response.settingsResponse.BottomMenuItem
import app.zaltedor.android.network.response.settingsResponse.CustomProMenus
import com.appmysite.baselibrary.bottombar.AMSBottomBarView
import com.appmysite.baselibrary.floatingIcon.AMSFloatingView
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.AMSLanguageUtils
import com.appmysite.baselibrary.utils.NetworkViewModel
import com.appmysite.baselibrary.viewFragment.OnSubFragmentVisibleListener
import com.onesignal.OneSignal
import logging.AppLogger
import prefs.PrefsHelper
import utils.SessionManager

/**
 * Main screen after sign-in: the bottom-bar tabs from the settings' bottom menu, screens stacked
 * over them in fragmentContainer, the floating all-apps button, notification clicks and the
 * logout, refresh and language results.
 */
class HomeActivity : FragmentActivity() {
    lateinit var allAps: AMSFloatingView
    lateinit var bottomBar: AMSBottomBarView
    /**
     * A single instance, so removeClickListener in onDestroy removes the same object that was
     * added.
     */
    private val notificationClickHandler = NotificationClickHandler(this)
    var mainLayout: View? = null

    /** Bottom menu items by their position in the bar. */
    val menuItems = LinkedHashMap<Int, BottomMenuItem>()
    /**
     * -1 until a tab is chosen; handleRootBackPress compares it with the first key.
     */
    var selectedIndex: Int? = -1
    /**
     * Lazy, so the ViewModel is fetched only once the activity is created; ViewModelProvider keeps
     * the same instance across recreation.
     */
    val sessionStoreLazy: Lazy<SessionStore> = lazy { ViewModelProvider(this)[SessionStore::class.java] }
    val networkViewModelLazy: Lazy<NetworkViewModel> = lazy { ViewModelProvider(this)[NetworkViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        mainLayout = requireViewById(R.id.mainLayout)
        allAps = requireViewById(R.id.allAps)
        bottomBar = requireViewById(R.id.bottomBar)
        allAps.setOnClickListener { HomeClickAction(this, 0).invoke() }
        refreshFloatingView(allAps)

        val settings = APIData.getInstance().getSettingsData(this)
        // Keys are 0-based positions in bottom_menu_items; with no settings the map stays empty.
        settings?.bottom_menu_items?.forEachIndexed { index, item -> menuItems[index] = item }
        for ((index, item) in menuItems) {
            bottomBar.addView(TextView(this).apply {
                text = item.item_name
                gravity = Gravity.CENTER
                setOnClickListener { selectTab(index) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        OneSignal.Notifications.addClickListener(notificationClickHandler)
        SessionManager.logoutEvent.observe(this) { HomeResultHandler(this, 4).invoke(it) }
        sessionStoreLazy.value.refreshEvent.observe(this) { HomeResultHandler(this, 3).invoke(it) }
        if (AppColors.isLanguageEnabled(this)) {
            AMSLanguageUtils.isLanguageAlreadyDownloaded(PrefsHelper.get(API.DEFAULT_LANG, this), object :
                AMSLanguageUtils.DownloadLanguageCallBack {
                override fun languageDownloadCheckCallback(isDownloaded: Boolean) {
                    HomeResultHandler(this@HomeActivity, 6).invoke(isDownloaded)
                }
            })
        }
        // Restored screens come back on recreation, so only a fresh start selects the first tab,
        // or index 0 when there are no items.
        if (savedInstanceState == null) selectTab(menuItems.keys.firstOrNull() ?: 0)
    }

    override fun onDestroy() {
        // Removed before super, so later notification clicks no longer reach this activity.
        OneSignal.Notifications.removeClickListener(notificationClickHandler)
        super.onDestroy()
    }

    /** Shows the tab's screen as the new root; without a menu item the home screen is shown. */
    fun selectTab(index: Int) {
        selectedIndex = index
        bottomBar.updateButtonUI(index)
        val item = menuItems[index]
        // A missing item or an unknown type falls back to HomeFragment as the root.
        showFragment((if (item != null) createFragment(true, item) else null) ?: HomeFragment().apply { arguments = args(true) })
    }

    fun findMenuIndex(item: BottomMenuItem): Int =
        menuItems.entries.firstOrNull { it.value.item_type == item.item_type && it.value.item_id == item.item_id }?.key ?: -1

    /** The screen for a menu item by its item_type, or null for a type the app has no screen for. */
    fun createFragment(fromBottom: Boolean, item: BottomMenuItem): Fragment? {
        val args = args(fromBottom)
        // A null result lets each caller decide: selectTab shows home, handleNotification opens
        // nothing.
        val fragment = when (item.item_type) {
            "home" -> HomeFragment()
            "settings" -> SettingsFragment()
            "posts" -> PostFragment()
            "web_view" -> WebViewFragment().also { args.putString("url", item.web_view_url) }
            // The CMS page/post screen: a post by POST_ID with FROM_POST, a page by PAGE_ID.
            "post", "cms_post" -> CmsPostFragment().also {
                args.putString(API.POST_ID, item.item_id)
                args.putBoolean(API.FROM_POST, true)
            }
            "page", "cms_page" -> CmsPostFragment().also { args.putString(API.PAGE_ID, item.item_id) }
            else -> return null
        }
        // The title key is left out when the item has no name.
        if (item.item_name != null) args.putString(API.POST_TITLE, item.item_name)
        fragment.arguments = args
        return fragment
    }

    private fun args(fromBottom: Boolean) = Bundle().apply { putBoolean(API.FROM_BOTTOM, fromBottom) }

    /** Replaces everything in fragmentContainer with [fragment]. */
    fun showFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        // A commit after the state is saved would throw, so the change is dropped instead.
        if (fm.isStateSaved) return
        // Clears every stacked screen first, so the new root sits alone.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    /** Stacks [fragment] over the current screen; back removes it. */
    fun addFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        if (fm.isStateSaved) return
        // Back-stack entries are named after the fragment's class.
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack(fragment.javaClass.simpleName).commit()
    }

    fun loadFragment(fragment: Fragment) = addFragment(fragment)

    /** Removes [fragment] and tells the screen under it that it is visible again. */
    fun removeFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        if (fm.isStateSaved) return
        // Pop only when the fragment is on top of a non-empty stack; otherwise remove it now, so
        // the lookup below already sees the result.
        if (fm.backStackEntryCount > 0 && fm.findFragmentById(R.id.fragmentContainer) === fragment) {
            fm.popBackStackImmediate()
        } else {
            fm.beginTransaction().remove(fragment).commitNow()
        }
        (fm.findFragmentById(R.id.fragmentContainer) as? OnSubFragmentVisibleListener)?.onVisibleAgain()
    }

    fun popFragment(fragment: Fragment) = removeFragment(fragment)

    fun setLeftButton(leftButton: AMSTitleBar.LeftButtonType, fragment: Fragment) {
        when (leftButton) {
            AMSTitleBar.LeftButtonType.BACK -> removeFragment(fragment)
            AMSTitleBar.LeftButtonType.MENU -> addFragment(SideMenuFragment())
            else -> {}
        }
    }

    /** The side menu exists when the settings carry custom menu items. */
    fun hasSideMenu(): Boolean = !APIData.getInstance().getSettingsData(this)?.custom_menus.isNullOrEmpty()

    fun showsMenuButton() = hasSideMenu()

    fun isMenuEnabled() = hasSideMenu()

    /** Back on a root screen: to the first tab, or out of the app from there. */
    fun handleRootBackPress() {
        val first = menuItems.keys.firstOrNull()
        // From another tab, back goes to the first tab; on the first tab, or with no tabs, the
        // whole task finishes.
        if (first != null && selectedIndex != first) selectTab(first) else finishAffinity()
    }

    fun navigateBackFromBottom() = handleRootBackPress()

    fun setBottomBarVisibility(visibility: Int) {
        bottomBar.visibility = visibility
    }

    fun setBottomNavVisibility(visibility: Int) = setBottomBarVisibility(visibility)

    fun showBottomBar() = setBottomBarVisibility(View.VISIBLE)

    fun hideBottomBar() = setBottomBarVisibility(View.GONE)

    fun onKeyboardShown() = hideBottomBar()

    fun onKeyboardHidden() = showBottomBar()

    fun onFragmentClosed() = showBottomBar()

    /** The floating all-apps button is the only chrome over the screens. */
    fun showToolbar() = refreshFloatingView(allAps)

    fun hideToolbar() {
        allAps.visibility = View.GONE
    }

    /** The all-apps button shows while a multisite store is chosen. */
    fun refreshFloatingView(view: AMSFloatingView) {
        // Only the key's presence counts, not its value.
        val multisite = getSharedPreferences("CMS_SHARED_PREFERENCES", MODE_PRIVATE).contains("multisite_selected")
        view.visibility = if (multisite) View.VISIBLE else View.GONE
    }

    fun openAllApps() {
        addFragment(MultisiteFragment().apply {
            arguments = args(false).apply { putBoolean(API.FROM_START, false) }
        })
    }

    /**
     * A guest who may not browse gets the login screen for [feature]; [action] runs after sign-in
     * and [onDismiss] if the login is closed. Returns false (nothing taken over) when signed in,
     * when there is no login system or when guest browsing is allowed.
     */
    fun handleGuestRestriction(feature: String, args: Bundle?, action: () -> Unit, onDismiss: (() -> Unit)?, exitOnDismiss: Boolean): Boolean {
        val login = APIData.getInstance().getSettingsData(this)?.general1?.login_settings
        // Any of these means no login is forced; missing login settings count as no login system.
        if (PrefsHelper.isLoggedIn(this) || login == null || login.disable_login_signup_module == 1 ||
            login.guest_browsing_allowed_bool == 1
        ) return false
        AppLogger.log("Login required for $feature")
        // Kept in the ViewModel, so both actions survive configuration changes.
        sessionStoreLazy.value.pendingAction = action
        sessionStoreLazy.value.loginDismissAction = onDismiss
        loadFragment(LoginFragment().apply {
            returnToHome = false
            // A caller's bundle is reused and changed in place when one is given.
            arguments = (args ?: Bundle()).apply {
                putBoolean("iap_app_launch_exit_on_dismiss", exitOnDismiss)
            }
        })
        return true
    }

    /** Opens what a tapped notification points at: a post, a page or a web address. */
    fun handleNotification(data: NotificationHandler) {
        val item = BottomMenuItem().apply {
            // A non-empty url overrides item_type and opens as a web view.
            item_type = if (!data.url.isNullOrEmpty()) "web_view" else data.item_type
            item_id = data.item_id
            web_view_url = data.url
        }
        // Types with no screen open nothing.
        createFragment(false, item)?.let { loadFragment(it) }
    }

    companion object {
        @JvmStatic
        fun toBottomMenuItem(menu: CustomProMenus) = BottomMenuItem().apply {
            item_type = menu.item_type
            item_id = menu.item_id
            item_name = menu.item_name
            web_view_url = menu.web_view_url
            open_in_external_browser = menu.open_in_external_browser
            status = menu.status
        }
    }
}
