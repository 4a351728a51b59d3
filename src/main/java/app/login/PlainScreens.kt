package app.login

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import app.base.BaseFragment
import app.repository.WebViewPresenter
import app.ui.listeners.HomeClickAction
import app.zaltedor.android.R
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.ui.activities.HomeActivity
import app.zaltedor.android.ui.listener.FilterListener
import billing.MenuClickAction
import com.appmysite.baselibrary.custompages.AMSPageListValue
import iap.PremiumAccessHelper
import prefs.PrefsHelper
import viewmodel.PostListViewModel

/** Binding of the screens whose few views are built in code: an opaque column led by a title. */
class ScreenBinding(private val rootView: LinearLayout, val title: TextView) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    /** Adds [view] below the earlier ones. */
    fun <V : View> add(view: V): V = view.also { rootView.addView(it) }

    /** Adds a button running [onClick]. */
    fun button(text: String, onClick: () -> Unit): Button =
        add(Button(rootView.context)).also { it.text = text; it.setOnClickListener { onClick() } }

    companion object {
        /**
         * The title is always the first child, so add() places every later view below it.
         */
        fun inflate(inflater: LayoutInflater): ScreenBinding {
            val title = TextView(inflater.context).apply { textSize = 20f }
            val root = LinearLayout(inflater.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
            }
            return ScreenBinding(root, title)
        }
    }
}

/**
 * The plainest screen: a title (the POST_TITLE or SCREEN_TITLE argument, else [defaultTitle]) and, when
 * [argumentKey] is given, that argument's value below it.
 */
open class PlainScreen(private val defaultTitle: String, private val argumentKey: String? = null) :
    BaseFragment<PostListViewModel, ScreenBinding, WebViewPresenter>() {
    override fun getViewModelClass() = PostListViewModel::class.java

    override fun createRepository(): PrefsHelper =
        WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = ScreenBinding.inflate(inflater)

    override fun initialize() {
        // POST_TITLE wins over SCREEN_TITLE. The default applies only when both are missing.
        binding.title.text = arguments?.getString(API.POST_TITLE) ?: arguments?.getString(API.SCREEN_TITLE) ?: defaultTitle
        // With no key, or no value under it, the screen shows the title alone. Any value type is
        // shown through toString.
        val value = argumentKey?.let { arguments?.get(it) } ?: return
        binding.add(TextView(requireContext())).text = value.toString()
    }
}

/**
 * Shown after the splash (FROM_SPLASH) and goes on at once: a signed-out user gets the login screen
 * over the splash while the login module is on; everyone else goes to HomeActivity.
 */
class OnboardingFragment : PlainScreen("Welcome") {
    override fun initialize() {
        super.initialize()
        val context = requireContext()
        // Signed-in users, and everyone while the login module is off, skip the login screen.
        if (!PrefsHelper.isLoggedIn(context) &&
            PremiumAccessHelper.isLoginSystemEnabled(APIData.getInstance().getSettingsData(context))
        ) {
            addFragment(LoginFragment())
        } else {
            startActivity(Intent(context, HomeActivity::class.java))
            // Finishing the current activity keeps Back from returning to it.
            requireActivity().finish()
        }
    }
}

class PostFragment : PlainScreen("Posts")

/** Settings' appearance row. */
class FeatureFragment : PlainScreen("Appearance")

/** Settings' language row. */
class MenuFragment : PlainScreen("Language")

/** The side menu (☰): the active custom menus, chat when the settings screen offers it, and the post list. */
class SideMenuFragment : PlainScreen("Menu") {
    override fun initialize() {
        super.initialize()
        val activity = requireActivity() as HomeActivity
        val settings = APIData.getInstance().getSettingsData(activity)
        // Only menus with status 1 are listed; a missing name gives an empty label.
        settings?.custom_menus?.filter { it.status == 1 }?.forEach { entry(it.item_name ?: "", MenuClickAction(2, it, activity)) }
        val support = settings?.billing?.subscription_add_ons?.customer_support_modules
        // Chat needs the module on, the settings link switched on, and at least one module with
        // status 1.
        if (support?.status == 1 && support.chatSetting?.showChatLinkInSettings == 1 && support.data.orEmpty().any { it.module_status == 1 }) {
            // An empty or missing link text falls back to the chat string.
            entry(support.chatSetting.chatLinkTextInSettings?.ifEmpty { null } ?: getString(R.string.chat), HomeClickAction(activity, 1))
        }
        entry("Posts", HomeClickAction(activity, 3))
    }

    /** A row that closes the menu, then runs [action]. */
    private fun entry(text: String, action: () -> Unit) = binding.button(text) { removeSelf(); action() }
}

class MultisiteFragment : PlainScreen("Sites")

/** One filter group (CATEGORY_ID); edits go back through [filterListener]. */
class CategoryFragment : PlainScreen("Category") {
    var filterListener: FilterListener? = null

    /** One check box per value of the group; a tap picks or unpicks it in the listener's working filter. */
    override fun initialize() {
        super.initialize()
        // Without a listener or a group matching CATEGORY_ID, only the title is shown.
        val filter = filterListener?.getTempFilter() ?: return
        val group = filter.attributeList?.firstOrNull { it.aId == arguments?.getString(API.CATEGORY_ID) } ?: return
        binding.title.text = group.aLabel
        for (value in group.attributeList) {
            val box = binding.add(CheckBox(requireContext()))
            box.text = value.name
            // Picks are matched by id, not by object identity.
            box.isChecked = group.selectedAttributeList.any { it.id == value.id }
            box.setOnCheckedChangeListener { _, checked ->
                group.selectedAttributeList.removeAll { it.id == value.id }
                if (checked) group.selectedAttributeList.add(value)
                // The whole group list is handed back, not only this group.
                filterListener?.onAttributesChanged(filter.attributeList!!)
            }
        }
    }
}

class VideoPlayerFragment : PlainScreen("Video", "DataUrl")

/** A CMS page (PAGE_ID) opened from a page button. */
typealias PagesDetailFragment = CmsPostFragment

/** Bottom-menu content; MenuClickAction kind 3 opens menu items from it. */
class ContentFragment : PlainScreen("Content")

/** The post list of the categories or tags in the arguments. */
typealias PostListFragment = BlogListFragment

/** Its close button runs `TargetAction` kind 12. */
class HomeFragment : PlainScreen("Home") {
    override fun initialize() {
        super.initialize()
        binding.button("Close") { TargetAction(this, 12).invoke() }
    }
}

/** Opens the post list or the posts screen through FragmentNavigation. */
class TestViewModel : PlainScreen("Test") {
    override fun initialize() {
        super.initialize()
        binding.button("Post list") { FragmentNavigation(this, 0).invoke() }
        binding.button("Posts") { FragmentNavigation(this, 1).invoke() }
    }
}

/** Pages list; PageClickAction and ItemTitleAction call back into it. */
class BlogFragment : PlainScreen("Pages") {
    fun openPage(item: AMSPageListValue) {
        addFragment(PagesDetailFragment().apply {
            arguments = android.os.Bundle().apply {
                putString(API.PAGE_ID, item.itemId)
                putString(API.POST_TITLE, item.itemTitle)
            }
        })
    }

    fun addTitle(list: ArrayList<String>, title: String) {
        list.add(title)
    }
}
