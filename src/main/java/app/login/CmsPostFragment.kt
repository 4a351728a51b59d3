/*
 * Shows one CMS page or blog post as a stack of content blocks inside the custom page view, and
 * handles the taps those blocks report back. onViewCreated reads the page or post id from the
 * arguments. It renders the page straight from the APIData cache when it can, and otherwise asks
 * the view model to fetch it. The view model's postList observer then calls renderPage. renderPage
 * first calls applyPostSettings and then turns each active content item into an
 * AMSCustomPagesValue in a new adapter, adding post headings, tags and a related-posts list fed by
 * pagingFlow on the post path. Most navigation taps pass through the showDynamicOptions access
 * check before a fragment is added. Bookmarks are written to local APIData lists first and sent to
 * the server when online; onFragmentReady replays pending changes recorded in the bookmark map.
 */
package app.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.zaltedor.android.databinding.FragmentPagesDetailBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.ValueListFilter
import app.zaltedor.android.network.response.GetAllPagesResponseList
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.GalleryActivity
import app.zaltedor.android.ui.activities.HomeActivity
import app.zaltedor.android.ui.listener.PostPagingListener
import viewmodel.PostListViewModel
import app.viewmodel.SessionStore
import app.login.viewmodel.BookmarkStateModel
import app.base.BaseFragment
import app.utils.AppColors
import logging.AppLogger
import app.base.utils.DynamicFontManager
import app.base.utils.SizeParser
import prefs.PrefsHelper
import iap.PremiumAccessHelper
import app.repository.WebViewPresenter
import com.appmysite.baselibrary.custompages.AMSAttributeData
import com.appmysite.baselibrary.custompages.AMSCustomPageAdapter
import com.appmysite.baselibrary.custompages.AMSCustomPageListener
import com.appmysite.baselibrary.custompages.AMSCustomPagesValue
import com.appmysite.baselibrary.custompages.AMSCustomPagesValue.CustomPagesType
import com.appmysite.baselibrary.custompages.AMSPageListValue
import com.appmysite.baselibrary.custompost.AMSPostListComposeView
import com.appmysite.baselibrary.custompost.AMSPostListListener
import com.appmysite.baselibrary.custompost.AMSPostListValue
import com.appmysite.baselibrary.posts.AMSFilterModel
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.AMSColorUtils
import com.appmysite.baselibrary.utils.CommonUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import billing.MenuClickAction

/**
 * The page view calls back into this fragment through all three listener interfaces. The
 * settings-driven fields below are filled in onViewCreated and applyPostSettings, and renderPage
 * reads them, so both must run before it.
 */
class CmsPostFragment : BaseFragment<PostListViewModel, FragmentPagesDetailBinding, WebViewPresenter>(), AMSCustomPageListener, PostPagingListener, AMSPostListListener {

    /**
     * Set only on the post path, from post_settings; while false, renderPage drops every
     * "attribute" content item.
     */
    private var showAttributes = false
    /**
     * Copied onto each attribute block as attributList, choosing how its terms are laid out.
     */
    private var showAttributesTermsAsList = false
    /**
     * When true, an attribute or term counts as present when its deletedAt is null; when false, it
     * counts as present only if findAttributeData finds it in the cached attribute map.
     */
    private var useDeletedAtCheck = false

    /**
     * Assigned only in onViewCreated when the app's implementationVersion is not "1"; reading it
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var adTopView: LinearLayout

    /**
     * Copied onto gallery and image blocks by renderPage.
     */
    private var centerCrop: Boolean = false
    /**
     * Gates both gallery click handlers and onImageButtonClick; while false, taps on media open
     * nothing.
     */
    private var showMediaFullScreen = false
    /**
     * Sent to GalleryActivity as "show_image_tile".
     */
    private var showMediaThumb: Boolean = false

    override fun getAdapterType(isVertical: Boolean) {

    }

    override fun onPageCountChanged(totalCount: Int?) {

    }

    override fun getPostResponse() {

    }

    /**
     * These defaults equal the fallbacks used in onViewCreated, so a page with no settings gets
     * the same padding; renderPage passes all four to updateSectionPadding.
     */
    private var sectionLeftMargin = 16
    private var sectionRightMargin = 16
    private var sectionTopMargin = 0
    private var sectionBottomMargin = 16

    /**
     * Activity-scoped, so the session state is shared with other fragments of the same activity;
     * it is told to log out before a login screen is shown.
     */
    private val authViewModel: SessionStore by activityViewModels()
    /**
     * Activity-scoped bookmark state; onBookmarkClicked reports every finished change to it so
     * other screens can follow.
     */
    val bookmarkStateModel: BookmarkStateModel by activityViewModels()
    /**
     * Lets the second, re-entrant call of onBookmarkClicked skip the access check that the first
     * call already passed.
     */
    @JvmField var bookmarkPending = false
    /**
     * The page or post currently shown, taken from the cache in onViewCreated or replaced by each
     * postList emission; applyPostSettings and the offline bookmark path read it.
     */
    private var pageData : GetAllPagesResponseList? = null
    /**
     * Page and post ids decide what onRefreshButtonClick reloads; a non-empty pageId wins over
     * postId.
     */
    private var pageId: String? = null
    private var postId: String? = null
    /**
     * True when opened as a post; it selects post_settings over cms_settings, turns the title item
     * into a post heading and enables tags and related posts.
     */
    private var fromPost: Boolean = false

    /**
     * Refreshed from APIData before each page fetch and each related-post fetch.
     */
    private var masterToken: String? = null

    /**
     * Filled by applyPostSettings when related posts are matched by categories or tags, then
     * joined with commas into the filter parameters by loadPostList.
     */
    private var categoryIds: ArrayList<String>? = null
    private var tagIds: ArrayList<String>? = null

    private var showCategories = false
    private var showTags = false
    private var showAuthor = false
    private var showRelatedPosts = false
    /**
     * How related posts are chosen: "authors", "featured", "tags" or "categories"; any other value
     * turns related posts off.
     */
    private var relatedTo: String? = null
    private var showPublishDate = false
    /**
     * Set only for "authors" relations, and then sent as the "author" query parameter.
     */
    private var authorId: String? = null

    /**
     * Recomputed from pageData on every applyPostSettings call; when true, the page's own show
     * flags replace the global post settings.
     */
    private var overridePostMaster = true

    /**
     * Loaded on demand by findAttributeData and reloaded from APIData while it is still empty.
     */
    private var attributeMap = hashMapOf<String, AttributeValues?>()
    /**
     * Switched to FEATURE only by the "featured" relation; loadPostList maps it to the sorting
     * parameter.
     */
    private var sortOrder =  APIData.SORTING.DESC
    /**
     * Filled by loadPostList and handed to the view model as its query parameters.
     */
    private var postQueryParams = hashMapOf<String, Any?>()
    /**
     * Holds the single collector of the related-posts paging flow, so a re-render can cancel the
     * previous one.
     */
    private var relatedJob: Job? = null

    /**
     * Set from post or CMS settings in onViewCreated; passed to media blocks and to
     * GalleryActivity as "image_shape".
     */
    var imageShape : String? = ""

    // Same instance is registered in onViewCreated and unregistered in onDestroyView
    private val fontChangeListener: () -> Unit = {
        binding.custPagesView.refreshFonts()
    }


    /**
     * Gives the base class the view model type that getViewModel returns here.
     */
    override fun getViewModelClass(): Class<PostListViewModel> {
        return PostListViewModel::class.java
    }

    /**
     * Passing false for attach lets the fragment manager add the inflated root to the container
     * itself.
     */
    override fun inflateBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): FragmentPagesDetailBinding {
        return FragmentPagesDetailBinding.inflate(inflater, container, false)
    }

    /**
     * The presenter gets an API client built from the shared remote data source, plus the database
     * and network manager from the base class.
     */
    override fun createRepository(): WebViewPresenter {
        return WebViewPresenter(
            remoteDataSource.buildApi(ApiInterface::class.java),
            database,
            networkManager
        )
    }

    /**
     * Runs the interface's default handling first, then opens a video player fragment that reads
     * the URL from the "DataUrl" argument.
     */
    override fun loadVideoUrl(videoURL: String) {
        super<AMSCustomPageListener>.loadVideoUrl(videoURL)
        VideoPlayerFragment()
            .apply {
                arguments = Bundle().apply {
                    putString("DataUrl", videoURL)
                }
            }
            .also { addFragment(it) }
    }

    override fun onErrorReceived() {
        super<AMSCustomPageListener>.onErrorReceived()
    }

    /**
     * Picks the action by substring of the block's link, in the order page, post, url, email,
     * phone. So a link containing both "page" and "post" takes the page branch, and a link
     * matching none does nothing. The block's target is the page id, post id, URL, address or
     * number.
     */
    override fun onButtonClick(titleItem: AMSCustomPagesValue) {
        if(titleItem.link != null && titleItem.link!!.contains("page") ){
            if(!titleItem.target.isNullOrEmpty()){
                // Navigation happens only inside the onSuccess callback, after the access check
                // for this page id passes.
                showDynamicOptions("cms_page", titleItem.target) {
                    val pageFragment = PagesDetailFragment()
                    pageFragment.arguments =
                        Bundle().apply {
                            putString(API.PAGE_ID, titleItem.target)
                        }

                    addFragment(pageFragment)
                }
            }
        }else if(titleItem.link != null && titleItem.link!!.contains("post") ){

            if(!titleItem.target.isNullOrEmpty()){
                showDynamicOptions("cms_post", titleItem.target) {
                    // Opens another copy of this fragment with FROM_POST set, so the target
                    // renders with post settings and post heading.
                    CmsPostFragment()
                        .apply {
                            arguments = Bundle().apply {
                                putString(API.POST_ID, titleItem.target)
                                putBoolean(API.FROM_POST, true)
                            }
                        }
                        .also { addFragment(it) }
                }
            }

        }else if(titleItem.link != null && titleItem.link!!.contains("url") ){
            val  url = titleItem.target

            if(!url.isNullOrEmpty()){
                AppLogger.log("button clicked")

                if(titleItem.open_in_external_browser ?: false){
                    var link = url.trim()
                    if(!link.startsWith("http://") && !link.startsWith("https://"))
                        link = "https://" + link
                    val openURL = Intent(Intent.ACTION_VIEW)
                    openURL.data = Uri.parse(link)
                    startActivity(openURL)
                }else{
                    // The in-app path passes the untrimmed target to WebViewFragment under "url".
                    addFragment(WebViewFragment().apply {
                        arguments =
                            Bundle().apply {
                                putString("url", url)
                            }
                    })
                }

            }

        }else if(titleItem.link != null && titleItem.link!!.contains("email") ){
            val  email = titleItem.target

            if(!email.isNullOrEmpty()){
                AppLogger.log("button clicked - email")
                // ACTION_SENDTO throws ActivityNotFoundException when no app handles mailto; the
                // catch only prints it, so the tap does nothing.
                try {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:$email")
                    requireActivity().startActivity(intent)
                }catch (ex : Exception){
                    ex.printStackTrace()
                }

            }

        }
        else if(titleItem.link != null && titleItem.link!!.contains("phone") ){
            val  phone = titleItem.target

            if(!phone.isNullOrEmpty()){
                AppLogger.log("button clicked - email")
                // ACTION_DIAL only opens the dialer with the number filled in, so no
                // call-permission check is needed; a missing dialer is caught below.
                val uri = "tel:" + titleItem.target
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(uri)
                try {
                    startActivity(intent)
                }catch (ex : Exception){
                    ex.printStackTrace()
                }

            }

        }

    }

    /**
     * Opens the gallery with a one-image list at position 0; nothing happens unless
     * showMediaFullScreen is on.
     */
    override fun onImageButtonClick(imageURL: String) {
        if (showMediaFullScreen) {
            val intent = Intent(requireContext(), GalleryActivity::class.java)
            // NEW_TASK is set even though this starts from an activity context; the extras match
            // those of the gallery click handlers.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            intent.putExtra("viewPosition", 0)
            intent.putStringArrayListExtra("imageList", arrayListOf(imageURL))
            intent.putExtra("show_tile", true)
            intent.putExtra("show_image_tile", showMediaThumb)
            intent.putExtra("image_shape", imageShape)
            startActivity(intent)
        }
    }

    /**
     * Starts the gallery at the tapped position with a shared-element transition from the tapped
     * view. The transition is keyed by the name "sharedTransition".
     */
    override fun onGalleyItemClick(imageList: List<String?>, position: Int, imageView: ImageView) {
        if (showMediaFullScreen) {
            CommonUtils.showLogsError("Position ====== $position")
            val activity = requireActivity()
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                imageView,
                "sharedTransition"
            )
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("viewPosition", position)
            // A copy is made because the extra needs an ArrayList; entries of the list may be
            // null.
            intent.putStringArrayListExtra("imageList", ArrayList(imageList))
            intent.putExtra("show_image_tile", showMediaThumb)
            intent.putExtra("show_tile", true)
            intent.putExtra("image_shape", imageShape)
            activity.startActivity(intent, options.toBundle())
        }
    }

    /**
     * Same as the ImageView overload, for callers that report a plain View; only the logging
     * differs.
     */
    override fun onGalleyItemClick(imageList: List<String?>, position: Int, imageView: View) {
        if (showMediaFullScreen) {
            val activity = requireActivity()
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                imageView,
                "sharedTransition"
            )
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("viewPosition", position)
            intent.putStringArrayListExtra("imageList", ArrayList(imageList))
            intent.putExtra("show_image_tile", showMediaThumb)
            intent.putExtra("show_tile", true)
            intent.putExtra("image_shape", imageShape)
            activity.startActivity(intent, options.toBundle())
        }
    }

    /**
     * An empty id is ignored. Otherwise, after the access check passes, a post list opens filtered
     * by that single id under CATEGORY_IDS or TAG_IDS, titled with the tapped name.
     */
    override fun onCatTagItemClick(id: String, name: String, isCategory: Boolean) {
        if (id.isNotEmpty()) {
            val ids = arrayListOf(id)
            showDynamicOptions(
                if (isCategory) "cms_category" else "cms_tag",
                id
            ) {
                PostListFragment().apply {
                    arguments = Bundle().apply {
                        if (isCategory) putStringArrayList(API.CATEGORY_IDS, ids)
                        else putStringArrayList(API.TAG_IDS, ids)
                        putString(API.SCREEN_TITLE, name)
                    }
                }.also { addFragment(it) }
            }
        }
    }

    override fun onItemClick(positionItem: AMSPageListValue) {

    }

    override fun onItemClickedPageDetail(itemId: AMSPostListValue) {
    }


    /**
     * Posts without an id are ignored. Otherwise, after the access check, the post is handed to
     * MenuClickAction with this fragment as host.
     */
    override fun onItemPostClick(positionItem: AMSPostListValue) {
        val id = positionItem.itemId
        if (id.isNullOrEmpty()) return
        showDynamicOptions("cms_post", positionItem.itemId) {
            MenuClickAction(
                4,
                positionItem,
                this@CmsPostFragment
            ).invoke()
        }
    }

    override fun onItemClickedPageDetail(itemId: AMSPostListValue, isBookmarked: Boolean, position: Int) {
        super<AMSPostListListener>.onItemClickedPageDetail(itemId, isBookmarked, position)
    }

    /**
     * Adding a bookmark first passes the access check. On success, bookmarkPending is set and the
     * method calls itself again, and that second call skips this block. Removing a bookmark skips
     * the check.
     */
    override fun onBookmarkClicked(postId: String, isBookmarked: Boolean, completion: (Boolean) -> Unit) {
        if (isBookmarked && !bookmarkPending) {
            showDynamicOptions("cms_post", postId) {
                bookmarkPending = true
                onBookmarkClicked(postId, isBookmarked, completion)
            }
            return
        }

        // A logged-out user is sent to login, with the post id and a bookmark flag in the
        // arguments. The session is cleared and back from login opens a post list; the bookmark is
        // not stored.
        if (!isLoggedIn()) {
            val loginFragment = LoginFragment().apply {
                arguments = Bundle().apply {
                    putString("bookmark_item_id", postId)
                    putBoolean("bookmark_action", true)
                }
                onBackAction = { this@CmsPostFragment.addFragment(PostListFragment()) }
            }
            authViewModel.onLogout()
            addFragment(loginFragment)
            return
        }

        // New ids go to the front and duplicates are not added: with [a, b], adding c gives [c, a,
        // b], adding a leaves [a, b] and removing b gives [a].
        val bookmarkIds = APIData.getInstance().getBookmarkData(requireContext())
        val mutableList = ArrayList(bookmarkIds)

        if (isBookmarked) {
            if(!mutableList.contains(postId))
                mutableList.add(0, postId)
        } else {
            mutableList.remove(postId)
        }

        APIData.getInstance().setBookmarkData(requireContext(), mutableList)

        // The map keeps the latest state per post id, true for added and false for removed.
        // onFragmentReady later replays this map to the server.
        val items = APIData.getInstance().getBookmarkList(requireContext()).toMutableMap()
        items[postId] = isBookmarked
        APIData.getInstance().saveBookmarkList(
            HashMap(items),
            requireContext()
        )
        // Pushes the new id list to the post list views so their bookmark icons update.
        AMSPostListComposeView.triggerBookmarkUpdateString(mutableList)

        // Online, the change is sent to the server for this single id and the caller's completion
        // receives the server result.
        if (CommonUtils.checkForInternet(requireContext())) {
            if(isBookmarked){
                val ids = arrayListOf(postId)
                val body = hashMapOf<String, Any>("post_ids" to ids)
                getViewModel().addBookmark(
                    getViewModel().authHeader,
                    API.amsMasterToken,
                    body
                ) { ok -> completion(ok) }
            } else {
                val ids = arrayListOf(postId)
                val body = hashMapOf<String, Any>("post_ids" to ids)
                getViewModel().removeBookmark(
                    getViewModel().authHeader,
                    API.amsMasterToken,
                    body
                ) { ok -> completion(ok) }
            }
        } else {
            // With offline mode on, the map and id list are saved again. The map is split into
            // inserted and removed id lists for the view model's offline store, and the shared
            // bookmark state is reset.
            if (AMSColorUtils.isOfflineModeEnabled()) {
                val offlineItems = APIData.getInstance().getBookmarkList(requireContext()).toMutableMap()
                offlineItems[postId] = isBookmarked
                APIData.getInstance().saveBookmarkList(HashMap(offlineItems), requireContext())
                APIData.getInstance().setBookmarkData(requireContext(), mutableList)
                val inserted = arrayListOf<String>()
                val removed = arrayListOf<String>()
                for ((key, value) in offlineItems) {
                    if (value) inserted.add(key) else removed.add(key)
                }
                // Re-render the page when the bookmarked post is the one shown here
                if (isBookmarked) {
                    val page = pageData
                    if (page != null && page.id == postId)
                        lifecycleScope.launch(Dispatchers.Main) { renderPage(page) }
                }
                getViewModel().offlinedataBookmark(inserted, removed)
                bookmarkStateModel.reset()
            }
        }
        // Reached on both the online and offline paths, but not after the access-check or login
        // early returns.
        bookmarkStateModel.onBookmarkResult(postId, isBookmarked)
    }

    /**
     * The keyboard is hidden and the activity told before the base class acts on the button, so
     * the keyboard does not stay up across navigation.
     */
    override fun onLeftButtonClick(type: AMSTitleBar.LeftButtonType) {
        binding.custPagesView.hideKeyboard()
        onKeyboarddHide()
        setTitleBarButton(type, this)
    }

    /**
     * Only the bookmark button is handled. A logged-in user passes the "bookmark" access check
     * before the bookmark list opens; a logged-out user is sent to login.
     */
    override fun onRightButtonClick(type: AMSTitleBar.RightButtonType) {
        if (type == AMSTitleBar.RightButtonType.BOOK) {
            if (isLoggedIn()) {
                PremiumAccessHelper.checkAccess(
                    fragment = this,
                    useCase = "bookmark",
                    settings = APIData.getInstance().getSettingsData(requireContext()),
                    onSuccess = {
                        val bookmarkFragment = BookmarkFragment()
                        addFragment(bookmarkFragment)
                    }
                )
            } else {
                val loginFragment = LoginFragment()
                authViewModel.onLogout()
                addFragment(loginFragment)
            }
        }
    }

    /**
     * isAdded keeps requireActivity from throwing after detach; a host that is not HomeActivity
     * throws ClassCastException, which is caught and printed.
     */
    override fun onKeyboardShow() {
        try {
            if (isAdded) {
                val activity = requireActivity() as HomeActivity
                activity.onKeyboardShown()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Mirror of onKeyboardShow, sharing its guard and catch.
     */
    override fun onKeyboarddHide() {
        try {
            if (isAdded) {
                val activity = requireActivity() as HomeActivity
                activity.onKeyboardHidden()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Nested scrolling and input are turned off on the ad container; the ad id is only logged and
     * nothing is loaded into the view here.
     */
    override fun onLoadAdsView(
        adId: String,
        adName: String,
        adType: AMSCustomPagesValue.CustomPagesType,
        adView: LinearLayout
    ) {
        CommonUtils.showLogsError("Inside the PageDetail")
        adView.isNestedScrollingEnabled = false
        adView.isEnabled = false
        requireActivity()
        try {
            AppLogger.log("Ads - $adId")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Login opens only when the module is not disabled (value 1) and the user is logged out;
     * missing settings count as not disabled.
     */
    override fun onLoginClicked() {
        val settingsData = APIData.getInstance().getSettingsData(requireContext())
        if (settingsData?.general1?.login_settings?.disable_login_signup_module != 1) {
            if (!isLoggedIn()) {
                authViewModel.onLogout()
                addFragment(LoginFragment())
            }
        }
    }

    override fun onWebviewRedirection(url_: String) {
    }

    override fun showTimeOut() {
        this.showPageTimeout()
    }

    override fun onFilterApplied(
        queryParams: ValueListFilter
    ) {

    }

    /**
     * Hide and show transactions do not call onPause or onResume, so the page view is paused and
     * resumed here instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        CommonUtils.showLogsError("OnHidden")
        if(hidden){
            binding.custPagesView.onPause()
        }else{
            binding.custPagesView.onResume()
        }
    }

    /**
     * Pauses the page view together with the fragment; resuming is left to onHiddenChanged.
     */
    override fun onPause() {
        super.onPause()
        AppLogger.log("Inside on Pause----")
        binding.custPagesView.onPause()
    }

    /**
     * Removes the same listener instance added in onViewCreated, so the font manager no longer
     * calls into a destroyed binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DynamicFontManager.removeListener(fontChangeListener)
    }

    override fun onSortingClicked() {
        TODO("Not yet implemented")
    }

    /**
     * Reads the login flag from the private "CMS_SHARED_PREFERENCES" file; a missing flag counts
     * as logged out.
     */
    private fun isLoggedIn(): Boolean {
        return requireContext()
            .getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .getBoolean("isLoggedIn", false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments

        // Each argument is read in its own try so one failing read does not skip the others.
        if (args != null) {
            try {
                if (args.containsKey(API.PAGE_ID)) {
                    pageId = args.getString(API.PAGE_ID)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (args != null) {
            try {
                if (args.containsKey(API.FROM_POST)) {
                    fromPost = args.getBoolean(API.FROM_POST)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (args != null) {
            try {
                if (args.containsKey(API.POST_ID)) {
                    postId = args.getString(API.POST_ID)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Cache lookup: with both ids present, the page lookup runs last and its result replaces
        // the post's, even when it is null.
        try {
            if(fromPost && postId != null)
                pageData = APIData.getInstance().getPostListHash()[postId]
            if (pageId != null) {
                pageData = APIData.getInstance().getPageListHash()[pageId]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only screens opened from the bottom bar change the left button: a menu button when the
        // activity has a side menu, otherwise none.
        if (args != null) {
            try {
                if (args.containsKey(API.FROM_BOTTOM)) {
                    if (args.getBoolean(API.FROM_BOTTOM)) {
                        val activity = requireActivity() as HomeActivity
                        if (activity.hasSideMenu()) {
                            binding.custPagesView.setLeftButton(AMSTitleBar.LeftButtonType.MENU)
                        } else {
                            binding.custPagesView.setLeftButton(AMSTitleBar.LeftButtonType.NONE)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Listeners are registered before any data arrives, so clicks and ad callbacks from the
        // first render reach this fragment.
        binding.custPagesView.setPageListener(this)
        binding.custPagesView.setListener(this)

        binding.custPagesView.showProgressBar()

        val settingsResponse: SettingsResponse? = APIData.getInstance().getSettingsData(requireContext())
        // The post branch needs both fromPost and post_settings; a post without post_settings
        // falls through to cms_settings, and with neither block the field defaults stay.
        if ((settingsResponse?.post_settings != null) && fromPost){
            showAttributes = settingsResponse?.post_settings?.showAttributesOnDetailPage == 1
            showAttributesTermsAsList = settingsResponse?.post_settings?.showAttributesTermsAsListOnDetailPage == 1
            imageShape = settingsResponse?.post_settings?.imageShapeOnPostDetailPage
            settingsResponse?.post_settings?.imageRatioOnPostDetailPage
            centerCrop = settingsResponse?.post_settings?.showCenterCropImagesOnPostDetailPage == 1
            // A missing setting falls back to a default string, and a null parse result falls back
            // to the same number, so both cases give 16 (0 for the top margin).
            sectionLeftMargin = SizeParser.parse(settingsResponse?.post_settings?.sectionLeftMarginOnPostDetailPage ?: "16") ?: 16
            sectionRightMargin = SizeParser.parse(settingsResponse?.post_settings?.sectionRightMarginOnPostDetailPage ?: "16") ?: 16
            sectionTopMargin = SizeParser.parse(settingsResponse?.post_settings?.sectionTopMarginOnPostDetailPage ?: "0") ?: 0
            sectionBottomMargin = SizeParser.parse(settingsResponse?.post_settings?.sectionBottomMarginOnPostDetailPage ?: "16") ?: 16
            showMediaFullScreen = settingsResponse?.post_settings?.showMediaFullScreen == 1
            showMediaThumb  = settingsResponse?.post_settings?.showMediaThumbScreen == 1
        }else{
            if (settingsResponse?.cms_settings != null){
                imageShape = settingsResponse?.cms_settings?.imageShapeOnPageDetail
                centerCrop = settingsResponse?.cms_settings?.showCenterCropImagesOnDetailPage == 1
                sectionLeftMargin = SizeParser.parse(settingsResponse?.cms_settings?.sectionLeftMarginOnDetailPage ?: "16") ?: 16
                sectionRightMargin = SizeParser.parse(settingsResponse?.cms_settings?.sectionRightMarginOnDetailPage ?: "16") ?: 16
                sectionTopMargin = SizeParser.parse(settingsResponse?.cms_settings?.sectionTopMarginOnDetailPage ?: "0") ?: 0
                sectionBottomMargin = SizeParser.parse(settingsResponse?.cms_settings?.sectionBottomMarginOnDetailPage ?: "16") ?: 16
                showMediaFullScreen = settingsResponse?.cms_settings?.showMediaFullScreen == 1
                showMediaThumb  = settingsResponse?.cms_settings?.showMediaThumbScreen == 1
            }
        }

        // Font errors are only logged, so a bad font never stops the page from loading.
        try {
            AppLogger.log("[DynamicFontManager] === Starting Dynamic Font Application ===")
            if (DynamicFontManager.hasDynamicFonts(requireContext())) {
                val headingFont = DynamicFontManager.getDynamicTypeface(requireContext(), true)
                val paragraphFont = DynamicFontManager.getDynamicTypeface(requireContext(), false)
                AppLogger.log("[DynamicFontManager] \u2705 Dynamic fonts available:")
                AppLogger.log("[DynamicFontManager]    Heading font: $headingFont")
                AppLogger.log("[DynamicFontManager]    Paragraph font: $paragraphFont")
                applyDynamicFonts(headingFont, paragraphFont)
                binding.custPagesView.refreshFonts()
                AppLogger.log("[DynamicFontManager] \ud83d\udd04 Page detail view refreshed for font updates")
            } else {
                AppLogger.log("[DynamicFontManager] \u2139\ufe0f No dynamic fonts available - using default fonts")
            }
        } catch (e: Exception) {
            AppLogger.log("[DynamicFontManager] \u274c Error applying dynamic fonts: ${e.message}")
        }

        // After init, the registered listener refreshes the page view's fonts on each later font
        // change until onDestroyView.
        DynamicFontManager.init(requireContext())
        DynamicFontManager.addListener(fontChangeListener)

        // Cached data renders at once and its id is written back into postId or pageId, so refresh
        // reloads the right item. Without cache, the fetch uses pageId first and postId second.
        if (pageData != null) {
            renderPage(pageData)
            if (fromPost) {
                postId = pageData?.id
            } else {
                pageId = pageData?.id
            }
        } else {
            if (!pageId.isNullOrEmpty()) {
                loadPageDetail(pageId ?: "")
            } else if (!postId.isNullOrEmpty()) {
                loadPost(postId ?: "")
            }
        }

        // Every emission replaces pageData and renders again; both observers are tied to the view
        // lifecycle and end with it.
        getViewModel().postList.observe(viewLifecycleOwner) { page ->
            pageData = page
            renderPage(page)
        }
        getViewModel().errors.observe(viewLifecycleOwner) {
            showPageTimeout()
        }

        // Any exception here, including the null assertion on settings, is caught and skips the
        // rest of the ad setup.
        try{
            requireActivity()
            val appSettings = APIData.getInstance().getSettingsData()!!
            val appVersion = appSettings.implementationVersion
            // A version other than "1" only stores the ad containers. The legacy branch goes on
            // only when monetization data is empty, the detail-page toggle is non-zero and the
            // first ad unit id is non-empty.
            if(appVersion != null && appVersion != "1"){
                adTopView = binding.custPagesView.topAdView
                val adBottomView = binding.custPagesView.bottomAdView
            } else if (settingsResponse?.app_monetization != null) {
                val monetizationData = settingsResponse.appMonetizationData
                if (monetizationData == null || monetizationData.isEmpty()) {
                    if(settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageToggle != null){
                        if(settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageToggle!! != 0){
                            if(settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds != null){
                                if(settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds!!.size > 0){
                                    if(settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds!![0].ad_unit_id != null &&
                                        !settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds!![0].ad_unit_id.isNullOrEmpty()){
                                        val adUnitId = settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds!![0]?.ad_unit_id ?: ""
                                        val adPosition = settingsResponse?.app_monetization?.android?.pageOrBlogDetailPageAds!![0]?.ad_position ?: ""
                                        val adViewTop = binding.custPagesView.topAdView
                                        val adViewBottom = binding.custPagesView.bottomAdView

                                        requireContext()?.let { ctx ->
                                            AppLogger.log("No Ad---- ${adUnitId} ---- ${adPosition},${adViewTop},${adViewBottom} ")
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

        // Each new session value is persisted by the activity-scoped store.
        authViewModel.sessionData.observe(viewLifecycleOwner) { data ->
            authViewModel.persistTokens(data)
        }
        // An object, not a lambda: an empty lambda is one shared instance, and the activity's store
        // refuses it from a second page screen with another lifecycle.
        authViewModel.sessionError.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<String> {
            override fun onChanged(value: String) {}
        })

        // Each (post id, state) pair in an update is forwarded to the shared bookmark state.
        bookmarkStateModel.bookmarkUpdates.observe(viewLifecycleOwner) { states ->
            states.forEach { (postId, isBookmarked) ->
                bookmarkStateModel.update(postId, isBookmarked)
            }
        }
    }

    /**
     * Nothing is rendered here; the view model observers registered in onViewCreated handle the
     * result. Offline, without the skip flag, the timeout view is shown instead.
     */
    private fun loadPageDetail(id: String) {
        masterToken = APIData.getInstance().getMasterToken(requireContext())
        binding.custPagesView.showProgressBar()
        if (AppLogger.isOnline(requireContext()) || AppColors.skipNetworkCheck) {
            getViewModel().fetchPage(pageId = id, masterToken = masterToken ?: "")
        } else {
            binding.custPagesView.showTimeOut(true)
            return
        }
    }

    /**
     * When logged in, the auth header is built as token type, a space, then access token, before
     * fetching, so the post request carries the user session.
     */
    private fun loadPost(id: String) {
        val token = APIData.getInstance().getMasterToken(requireContext())
        if (AppLogger.isOnline(requireContext()) || AppColors.skipNetworkCheck) {
            getViewModel().context = requireContext()
            if(requireContext()
                    .getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                    .getBoolean("isLoggedIn", false)){

                val loginData = APIData.getInstance().getLoginData(requireContext())
                getViewModel().setAuthHeader("${loginData?.token_type} ${loginData?.access_token}")
            }
            getViewModel().fetchPost(postId = id, masterToken = token)
        } else {
            binding.custPagesView.showTimeOut(true)
            return
        }
    }

    /**
     * Each call builds a new adapter from scratch, so re-rendering replaces rather than appends; a
     * null page only hides the progress bar.
     */
    private fun renderPage(pageData: GetAllPagesResponseList?) {
        if (pageData != null) {
            // Runs first so the show flags and related-post parameters used below match the
            // current page.
            applyPostSettings()

            val mAdapter = AMSCustomPageAdapter()

            val items = pageData.content
            // Sorts the page's own content list in place by ascending order: orders 3, 1, 2 become
            // 1, 2, 3.
            try {
                if (items.size > 1) {
                    items.sortWith { o1, o2 -> o1.order - o2.order }
                }
            } catch (e: Exception) {
                AppLogger.log(e)
            }

            try {
                // Counts views added so far, so each addCustomView places its block after the
                // previous one.
                var curIndex = 0
                for (item in items) {
                    // Only items with status 1 become blocks.
                    if (item.status == 1) {
                        var customPage = AMSCustomPagesValue()

                        when (item.itemType) {

                            "button" -> {
                                customPage.itemType = CustomPagesType.BUTTON
                                customPage.textValue = item.value?.button?.text ?: ""
                                // Color choice order: the app_data color object; else a "#" hex
                                // string with alpha "1"; else the default color, also used for a
                                // non-hex string.
                                if (item.style?.buttonColorObject != null && item.style?.buttonColorObject?.app_data != null) {
                                    customPage.buttonColor =
                                        AppColors.colorFrom(item.style?.buttonColorObject?.app_data!!)
                                } else {
                                    if (item.style?.buttonColor != null) {
                                        if (item.style?.buttonColor.toString().startsWith("#")) {
                                            customPage.buttonColor = AppColors.colorFrom(
                                                item.style!!.buttonColor!!, "1"
                                            )
                                        } else {
                                            customPage.buttonColor = AppColors.defaultColor()
                                        }
                                    } else {
                                        customPage.buttonColor = AppColors.defaultColor()
                                    }
                                }

                                // Unlike the button color, a missing text color leaves the block's
                                // default.
                                if (item.style?.textColorObject != null && item.style?.textColorObject?.app_data != null) {
                                    customPage.textColor =
                                        AppColors.textColorFrom(item.style!!.textColorObject!!.app_data!!)
                                } else {
                                    if (item.style?.textColor != null) {
                                        customPage.textColor =
                                            AppColors.colorFrom(item.style!!.textColor!!, "1")
                                    }
                                }
                                SentryLogcatAdapter.e(
                                    "textColor",
                                    "textColor" + item.style?.textColor
                                )
                                // onButtonClick reads these three values when the button is
                                // tapped.
                                customPage.link = item.value?.button?.link
                                customPage.target = item.value?.button?.target
                                customPage.open_in_external_browser =
                                    item.value?.button?.open_in_external_browser ?: false
                            }

                            "spacer" -> {
                                customPage.itemType = CustomPagesType.SPACER
                                customPage.heightValue = item.style?.height
                            }

                            "gallery" -> {
                                // Gallery entries without a source file are skipped; if the
                                // gallery value is null, the block is still added with no images
                                // or layout settings.
                                customPage.itemType = CustomPagesType.GALLERYPOSTS

                                val imageList = ArrayList<String>()
                                item.value?.gallery?.let {
                                    for (i in it.indices) {
                                        if (it[i].sourceFile != null) {
                                            imageList.add(
                                                APIData.getInstance().getAPIPageUrl(
                                                    it[i].sourceFile ?: "",
                                                    requireContext()
                                                )
                                            )
                                        }
                                    }

                                    customPage.imageList = imageList
                                    customPage.column = item.style?.column
                                    customPage.aspectRatio = item.style?.aspectRatio

                                    customPage.imageShape = imageShape
                                    customPage.centerCrop = centerCrop
                                }

                            }
                            "youtube_video" -> {
                                // A missing video id gives an empty link rather than a URL ending
                                // in "null".
                                customPage.imageShape = imageShape
                                customPage.itemType = CustomPagesType.YOUTUBE_VIDEO
                                if (item.value?.youtubeVideo?.videoId != null) {
                                    customPage.link =
                                        "https://www.youtube.com/embed/" + item.value?.youtubeVideo?.videoId
                                } else {
                                    customPage.link = ""
                                }
                            }

                            "vimeo_video" -> {
                                // Vimeo and Facebook videos reuse the YOUTUBE_VIDEO block type;
                                // only the embed URL differs.
                                customPage.imageShape = imageShape
                                customPage.itemType = CustomPagesType.YOUTUBE_VIDEO

                                customPage.link =
                                    "https://player.vimeo.com/video/" + item.value?.vimeoVideo?.videoId
                            }

                            "facebook_video" -> {
                                customPage.imageShape = imageShape
                                customPage.itemType = CustomPagesType.YOUTUBE_VIDEO

                                customPage.link =
                                    "https://www.facebook.com/plugins/video.php?href=" + item.value?.facebookVideo?.videoUrl
                            }

                            "paragraph" -> {
                                // Empty bold and italic tags are removed first, then empty
                                // paragraphs become line breaks. For example,
                                // "<p><strong></strong><br></p>" becomes "<p><br></p>" and then
                                // "<br>".
                                try {
                                    customPage.itemType = CustomPagesType.TEXT
                                    customPage.textValue = item.value?.paragraph?.text ?: ""
                                    customPage.textValue = customPage.textValue!!
                                        .replace("<strong></strong>", "")
                                        .replace("<em></em>", "")
                                        .replace("<p><br></p>", "<br>")
                                        .replace("<p><em><br></em></p>", "<br>")
                                        .replace("<p><em><strong><br></strong></em></p>", "<br>")
                                        .replace("<p><strong><em><br></em></strong></p>", "<br>")
                                        .replace("<p><strong><br></strong></p>", "<br>")
                                } catch (e: Exception) {
                                    CommonUtils.showException(e)
                                }
                            }

                            "heading" -> {
                                customPage.itemType = CustomPagesType.HEADING
                                customPage.textValue = item.value?.heading?.text ?: ""
                                // Values other than center, left and right keep the block's
                                // default alignment.
                                item.style?.textAlign?.let {
                                    if (it.isNotEmpty()) {
                                        when (it) {
                                            "center" -> customPage.textAlign =
                                                AMSCustomPagesValue.PageTextAlign.CENTER
                                            "left" -> customPage.textAlign =
                                                AMSCustomPagesValue.PageTextAlign.LEFT
                                            "right" -> customPage.textAlign =
                                                AMSCustomPagesValue.PageTextAlign.RIGHT
                                        }
                                    }
                                }
                            }

                            "title" -> {
                                // On posts, the title becomes a post heading block followed by an
                                // empty TITLE block; on pages, the title text is shown as is.
                                customPage.itemType = CustomPagesType.TITLE

                                if (fromPost) {
                                    val headingPage = AMSCustomPagesValue().apply {
                                        itemType = CustomPagesType.HEADING
                                        textValue = item.value?.title?.text ?: ""
                                    }
                                    try {
                                        val postHeading = AMSCustomPagesValue()
                                        val createdDate = pageData.createdAt
                                        // An ISO time ending in "Z" has it replaced by "+0000",
                                        // which the Z pattern letter accepts. A parse failure
                                        // throws and the catch below skips the whole post heading,
                                        // while the empty title block is still added.
                                        val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                        val modifiedDate = if (createdDate != null) {
                                            formatter.parse(createdDate.replace("Z", "+0000"))
                                        } else {
                                            null
                                        }
                                        // The output format gives day, short month and year,
                                        // followed by a trailing space.
                                        val outputFormat: DateFormat = SimpleDateFormat("d MMM yyyy ")
                                        val publishedDate = if (modifiedDate != null) outputFormat.format(modifiedDate) else null
                                        postHeading.itemType = CustomPagesType.POST_HEADING
                                        postHeading.textValue = item.value?.title?.text ?: ""
                                        postHeading.featured = pageData.isFeatured

                                        // The author, date and categories are each added only when
                                        // their show flag is on, after applyPostSettings has
                                        // resolved it.
                                        if (showPublishDate) {
                                            postHeading.createdDate = publishedDate
                                        }

                                        if (showAuthor) {
                                            try {
                                                if (pageData.authorData != null) {
                                                    val authorData = pageData.authorData
                                                    if (authorData!!.name?.isNotEmpty() == true) {
                                                        postHeading.author = authorData.name
                                                    }
                                                    // The profile image URL is built from the author's
                                                    // user id and stored image value.
                                                    val profileImage = authorData.userId ?: ""
                                                    postHeading.imageLink = APIData.getInstance().getProfileImageUrl(
                                                        profileImage,
                                                        authorData.profileImage
                                                    )
                                                }
                                            } catch (e: Exception) {
                                                CommonUtils.showException(e)
                                            }
                                        }

                                        if (showCategories && pageData.categories.isNotEmpty()) {
                                            val categories = ArrayList<AMSFilterModel>()
                                            for (category in pageData.categories) {
                                                categories.add(AMSFilterModel().apply {
                                                    itemName = category.name
                                                    itemId = category.id
                                                })
                                            }
                                            postHeading.categoryList = categories
                                        }
                                        mAdapter.addCustomView(curIndex, postHeading)
                                        curIndex++
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }

                                    // Replaces the block so the title text is not shown twice
                                    // below the post heading.
                                    customPage = AMSCustomPagesValue().apply {
                                        itemType = CustomPagesType.TITLE
                                        textValue = ""
                                    }
                                } else {
                                    customPage.textValue = item.value?.title?.text ?: ""
                                }
                            }

                            "banner_ad" -> {
                                // Both ad types carry only the ad id and name; onLoadAdsView
                                // receives them later.
                                customPage.itemType = CustomPagesType.BANNERADS
                                customPage.adId = item.value?.adID ?: ""
                                customPage.adName = item.value?.adName ?: ""
                            }

                            "custom_ad" -> {
                                customPage.itemType = CustomPagesType.CUSTOMADS
                                customPage.adId = item.value?.adID ?: ""
                                customPage.adName = item.value?.adName ?: ""
                            }

                            "separator" -> {
                                customPage.itemType = CustomPagesType.SEPARATOR
                                customPage.heightValue = item.style?.height
                                // Same color precedence as the button color, but a missing color
                                // leaves the default.
                                if (item.style?.colorObject != null && item.style?.colorObject?.app_data != null) {
                                    customPage.color =
                                        AppColors.colorFrom(item.style?.colorObject?.app_data!!)
                                } else {
                                    if (item.style?.color != null) {
                                        customPage.color =
                                            AppColors.colorFrom(item.style!!.color!!, "1")
                                    }
                                }
                            }

                            "custom_video" -> {
                                // The video source order is an uploaded file turned into a page
                                // URL, then an external URL used as is, then an empty link; the
                                // thumbnail follows the same upload rule.
                                customPage.imageShape = imageShape
                                customPage.itemType = CustomPagesType.VIDEO
                                customPage.link =
                                    if (item.value?.customVideo?.videoSourceFile != null) {
                                        APIData.getInstance().getAPIPageUrl(
                                            item.value?.customVideo?.videoSourceFile?.sourceFile ?: "",
                                            requireContext()
                                        )
                                    } else if (item.value?.customVideo?.videoSourceUrl != null) {
                                        item.value?.customVideo?.videoSourceUrl?.sourceFile ?: ""
                                    } else {
                                        ""
                                    }
                                customPage.imageLink =
                                    if (item.value?.customVideo?.imageThumbNail?.sourceFile != null) {
                                        APIData.getInstance().getAPIPageUrl(
                                            item.value?.customVideo?.imageThumbNail?.sourceFile ?: "",
                                            requireContext()
                                        )
                                    } else {
                                        ""
                                    }

                                // A missing or empty height gives a 0 by 0 size. Otherwise
                                // decimals are truncated: "240.5" gives 240, and text that is not
                                // a number gives 0. The width is read only when a height exists.
                                if (item.style?.height == null || item.style?.height!!.isEmpty()) {
                                    customPage.imageHeight = 0f
                                    customPage.imageWidth = 0f
                                } else {
                                    val height = item.style?.height
                                    val heightValue = if (height != null) {
                                        try {
                                            height.toFloat().toInt()
                                        } catch (e: NumberFormatException) {
                                            height.toIntOrNull()
                                        }
                                    } else {
                                        null
                                    }
                                    customPage.imageHeight = (heightValue ?: 0).toFloat()
                                    val width = item.style?.width
                                    val widthValue = if (width != null) {
                                        try {
                                            width.toFloat().toInt()
                                        } catch (e: NumberFormatException) {
                                            width.toIntOrNull()
                                        }
                                    } else {
                                        null
                                    }
                                    customPage.imageWidth = (widthValue ?: 0).toFloat()
                                }

                                AppLogger.log(
                                    APIData.getInstance().getAPIPageUrl(
                                        item.value?.customVideo?.imageThumbNail?.sourceFile ?: "",
                                        requireContext()
                                    )
                                )
                                AppLogger.log(
                                    APIData.getInstance().getAPIPageUrl(
                                        item.value?.customVideo?.videoSourceFile?.sourceFile ?: "",
                                        requireContext()
                                    )
                                )
                            }

                            "image" -> {
                                // An image without a source file is skipped with continue, so it
                                // takes no position in the adapter.
                                try {
                                    if (item.value?.image?.sourceFile != null) {
                                        customPage.itemType = CustomPagesType.IMAGE
                                        customPage.imageLink = APIData.getInstance().getAPIPageUrl(
                                            item.value?.image?.sourceFile, requireContext()
                                        )
                                        AppLogger.log(
                                            APIData.getInstance().getAPIPageUrl(
                                                item.value?.image?.sourceFile, requireContext()
                                            )
                                        )
                                        customPage.aspectRatio = item.style?.aspectRatio
                                        customPage.imageShape = imageShape
                                        customPage.centerCrop = centerCrop
                                    } else {
                                        continue
                                    }
                                } catch (e: Exception) {
                                    AppLogger.log(e)
                                }
                            }

                            "code" -> {
                                customPage.itemType = CustomPagesType.CODE
                                customPage.textValue = item.value?.code?.text ?: ""
                            }

                            "attribute" -> {
                                // Attribute blocks are skipped entirely unless attributes are
                                // enabled for post detail.
                                if (!showAttributes) continue
                                customPage.itemType = CustomPagesType.ATTRIBUTES

                                val attributeListAll = pageData.attributesData
                                val attributeList = ArrayList<AMSAttributeData>()
                                var isAttributeIcon = false
                                if (attributeListAll != null) {
                                    // Last attribute found in the cached attribute map
                                    var foundAttribute: AMSAttributeData? = null
                                    // For each attribute, a block is built from the cached map
                                    // entry when one was found, otherwise from the page's own
                                    // identifier, label and icon name.
                                    for (attributeItem in attributeListAll) {
                                        val isItemAvailable = if (useDeletedAtCheck) {
                                            attributeItem.deletedAt == null
                                        } else {
                                            val found = findAttributeData(attributeItem.id, null)
                                            if (found != null) {
                                                foundAttribute = found
                                            }
                                            found != null
                                        }
                                        if (isItemAvailable) {
                                            var attributeData = AMSAttributeData()
                                            val existing = foundAttribute

                                            // The cached entry is a fresh object from
                                            // findAttributeData, so rewriting its imageLink into
                                            // an icon URL here changes only this block.
                                            if (existing != null) {
                                                if (existing.imageLink.isNullOrEmpty()) {
                                                    existing.imageLink = null
                                                } else {
                                                    existing.imageLink =
                                                        APIData.getInstance().getAPIPageIconUrl(existing.imageLink)
                                                    AppLogger.log("----- " + APIData.getInstance().getAPIPageIconUrl(attributeItem.attributeIconName))
                                                    isAttributeIcon = true
                                                }
                                                attributeData = existing
                                            }else{
                                                attributeData.identifier = attributeItem.identifier
                                                attributeData.label = attributeItem.label
                                                if (attributeItem.attributeIconName.isNullOrEmpty()) {
                                                    attributeData.imageLink = null
                                                } else {
                                                    attributeData.imageLink =
                                                        APIData.getInstance().getAPIPageIconUrl(attributeItem.attributeIconName)
                                                    AppLogger.log("----- " + APIData.getInstance().getAPIPageIconUrl(attributeItem.attributeIconName))
                                                    isAttributeIcon = true
                                                }
                                            }
                                            val terms = attributeItem.terms
                                            val termsList = ArrayList<AMSAttributeData>()
                                            // Last term found in the cached attribute map
                                            var foundTerm: AMSAttributeData? = null
                                            // Terms follow the same rule: the cached term when
                                            // found, otherwise a new entry from the term's own
                                            // identifier and label.
                                            for (term in terms) {
                                                val isTermAvailable = if (useDeletedAtCheck) {
                                                    term.deletedAt == null
                                                } else {
                                                    val found = findAttributeData(attributeItem.id, term.id)
                                                    if (found != null) {
                                                        foundTerm = found
                                                    }
                                                    found != null
                                                }
                                                if (isTermAvailable) {
                                                    val termData = foundTerm ?: AMSAttributeData().apply {
                                                        identifier = term.identifier
                                                        label = term.label
                                                    }
                                                    termsList.add(termData)
                                                }
                                            }
                                            attributeData.terms = termsList
                                            attributeList.add(attributeData)
                                        }
                                    }
                                }

                                customPage.attributeData = attributeList
                                customPage.attributList = showAttributesTermsAsList
                                // attributeHasIcon turns true once any attribute in the block has
                                // an icon URL.
                                customPage.attributeHasIcon = isAttributeIcon
                            }

                            else -> {
                            }
                        }

                        // Every handled item is appended, including unmatched item types, which
                        // keep a default block.
                        if (customPage != null) {
                            mAdapter.addCustomView(curIndex, customPage)
                            curIndex++
                        }
                    }
                }

                // Tags come after all content items, and only for posts with tags enabled and at
                // least one tag.
                if (showTags && fromPost) {
                    val tagPage = AMSCustomPagesValue()
                    if (pageData.tags.isNotEmpty()) {
                        val tagList = ArrayList<AMSFilterModel>()
                        for (tag in pageData.tags) {
                            tagList.add(AMSFilterModel().apply {
                                itemName = tag.name
                                itemId = tag.id
                            })
                        }
                        tagPage.itemType = CustomPagesType.TAG_LIST
                        tagPage.tagsList = tagList
                        AppLogger.log("Tag added --- $curIndex")
                        mAdapter.addCustomView(curIndex, tagPage)
                    }
                }
            } catch (e: Exception) {
                AppLogger.log(e)
                binding.custPagesView.hideProgressBar()
            }

            // The adapter, padding and page view are set in this order.
            binding.custPagesView.setViewAdapter(mAdapter)
            binding.custPagesView.updateSectionPadding(
                sectionLeftMargin,
                sectionRightMargin,
                sectionTopMargin,
                sectionBottomMargin
            )
            binding.custPagesView.createPageView(true, true)

            // Related posts need a fresh online check. Their image ratio and shape come from the
            // post-listing settings, defaulting to "1:1" and "soft_corner", and the list view is
            // created before its collector starts.
            if (showRelatedPosts && fromPost) {
                if (AppLogger.isOnline(requireContext())) {
                    getViewModel().loadRelated(this)
                    val settingsResponse = APIData.getInstance().getSettingsData(requireContext())
                    binding.custPagesView.setImageRatio(
                        settingsResponse?.post_settings?.imageRatioOnPostListingPage ?: "1:1"
                    )
                    binding.custPagesView.setImageShape(
                        settingsResponse?.post_settings?.imageShapeOnPostListingPage ?: "soft_corner"
                    )
                    binding.custPagesView.createPostList(
                        false
                    )
                    // The posts loadPostList fetches are shown in that list, by one collector.
                    relatedJob?.cancel()
                    relatedJob = viewLifecycleOwner.lifecycleScope.launch {
                        getViewModel().pagingFlow.collectLatest { binding.custPagesView.postListView?.updateListView(it) }
                    }
                    loadPostList()
                }
            }

            // The progress bar is hidden on both the rendered and the null-page paths.
            binding.custPagesView.hideProgressBar()
        }
        binding.custPagesView.hideProgressBar()
    }

    /**
     * Used for view model errors and the listener's timeout callback.
     */
    private fun showPageTimeout() {
        binding.custPagesView.hideProgressBar()
        binding.custPagesView.showTimeOut()
    }

    /**
     * Global settings can only turn flags on, never off. A page with overridePostMaster then sets
     * each flag both ways, and relatedTo is resolved into filters last.
     */
    private fun applyPostSettings() {
        try {
            val settingsResponse: SettingsResponse? = APIData.getInstance().getSettingsData(requireContext())
            if (settingsResponse?.post_settings != null) {
                if(settingsResponse?.post_settings?.showCategories == 1){
                    showCategories = true
                }
                if(settingsResponse?.post_settings?.showTags == 1){
                    showTags = true
                }
                if(settingsResponse?.post_settings?.showAuthor == 1){
                    showAuthor = true
                }
                // Related posts also need an internet connection at the moment settings are
                // applied.
                if(settingsResponse?.post_settings?.showRelatedPosts == 1  && CommonUtils.checkForInternet(requireContext())){
                    showRelatedPosts = true
                }
                if(settingsResponse?.post_settings?.showPublishDate == 1){
                    showPublishDate = true
                }
                if ( settingsResponse?.post_settings?.relatedTo != null){
                    relatedTo = settingsResponse?.post_settings?.relatedTo
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try{
            // A null page gives false, so global settings apply.
            overridePostMaster = pageData?.overridePostMaster == 1
        }catch (e: Exception) {
            e.printStackTrace()
        }

        if(overridePostMaster){
            showCategories = pageData?.showCategories == 1
            showTags = pageData?.showTags == 1
            showAuthor = pageData?.showAuthor == 1
            showRelatedPosts = pageData?.showRelatedPost == 1
            showPublishDate = pageData?.showPublishDate == 1
            if(pageData?.relatedTo != null){
                relatedTo = pageData?.relatedTo
            }
        }

        if(relatedTo != null && showRelatedPosts){
            // For example, "tags" with tag ids t1 and t2 gives tagIds [t1, t2]; "tags" with no
            // tags turns related posts off. "featured" switches the sort order instead of adding
            // ids.
            when(relatedTo){
                "authors" -> {
                    try {
                        if (pageData?.authorData != null) {
                            // authorId stays unchanged when the author has no id.
                            if (!pageData?.authorData!!.id.isNullOrEmpty() && pageData?.authorData!!.id!!.length > 0) {
                                authorId = pageData?.authorData!!.id!!
                            }
                        }
                    } catch (e: Exception) {
                        CommonUtils.showException(e)
                    }
                }

                "featured" -> {
                    sortOrder = APIData.SORTING.FEATURE
                }

                "tags" -> {
                    if (pageData?.tags != null && pageData?.tags!!.size > 0) {
                        tagIds = ArrayList()
                        for (tag in pageData?.tags!!) {
                            showRelatedPosts = true
                            tag.id?.let { tagIds?.add(it) }
                        }
                    } else {
                        showRelatedPosts = false
                    }

                }

                "categories" -> {
                    if (pageData?.categories != null && pageData?.categories!!.size > 0) {
                        categoryIds = ArrayList()
                        for (category in pageData?.categories!!) {
                            showRelatedPosts = true
                            category.id?.let { categoryIds?.add(it) }
                        }
                    } else {
                        showRelatedPosts = false
                    }

                }
                else -> showRelatedPosts = false
            }
        }

    }

    /**
     * Returns a new object for each call, or null when the map, the attribute or the term is
     * missing. With termId null, it returns the attribute's id, label and raw icon name. Otherwise
     * it returns the matching term's id and name. A null term list throws inside the try and
     * yields null.
     */
    private fun findAttributeData(attributeId: String?, termId: String?): AMSAttributeData? {
        var data: AMSAttributeData? = null
        try {
            // A map that stays empty is fetched again on each call.
            if (attributeMap.size == 0) {
                attributeMap = APIData.getInstance().getAttributeListHash()
            }
            if (attributeMap.size>0) {
                if (attributeId != null && attributeMap.containsKey(attributeId)) {
                    if (termId == null) {
                        val attribute = attributeMap[attributeId]
                        data = AMSAttributeData().apply {
                            aid = attribute?.aId
                            label = attribute?.aLabel
                            imageLink = attribute?.aIconName
                        }
                    } else {
                        if (attributeId != null) {
                            if (attributeMap.containsKey(attributeId)) {
                                val attribute = attributeMap[attributeId]
                                attribute?.let {
                                    for (term in it.attributeList!!) {
                                        if (term.id == termId) {
                                            data = AMSAttributeData().apply {
                                                aid = term.id
                                                label = term.name

                                            }
                                            break
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return data
    }

    /**
     * Does nothing without a master token. Otherwise it joins ids with commas, so ["3", "7"]
     * becomes "3,7". It always asks for the first page of POST_LIMIT posts and starts the fetch in
     * the fragment's lifecycle scope.
     */
    private fun loadPostList() {

        masterToken = APIData.getInstance().getMasterToken(requireContext())

        if (!masterToken.isNullOrEmpty()) {
            var cat = ""
            if (categoryIds != null) {
                categoryIds?.let { list ->
                    var fullstring: String = ""
                    for (i in list.indices) {
                        fullstring = if (i == 0) {
                            list[i]
                        } else {
                            fullstring + "," + list[i]
                        }
                    }
                    cat = fullstring
                }

            }

            var tag = ""
            tagIds?.let {
                var fullstring: String = ""
                for (i in it.indices) {

                    fullstring = if (i == 0) {
                        it[i]
                    } else {
                        fullstring + "," + it[i]
                    }
                }
                tag = fullstring
            }

            // The sort value "featured" is sent together with the is_featured filter below.
            val sortOrderValue = when (sortOrder) {
                APIData.SORTING.ASC -> "asc"
                APIData.SORTING.DESC -> "desc"
                APIData.SORTING.FEATURE -> "featured"
            }
            // postQueryParams is a field, so keys set on earlier calls, such as
            // filter[is_featured], stay present on later calls.
            if (sortOrder == APIData.SORTING.FEATURE)
                postQueryParams["filter[is_featured]"] = "1"

            postQueryParams["sorting"] = sortOrderValue
            postQueryParams["limit"] = API.POST_LIMIT.toString()
            postQueryParams["skip"] = 0.toString()

            if (cat.isNotEmpty()) {
                postQueryParams["filter[category]"] = cat
            }

            if (tag.isNotEmpty()) {
                postQueryParams["filter[post_tag]"] = tag
            }

            if (authorId != null) {
                postQueryParams["author"] = authorId!!
            }

            // The query, context and listener must be set on the view model before fetchPosts
            // runs.
            getViewModel().queryParams = postQueryParams
            getViewModel().context = requireContext()
            getViewModel().listener = this
            APIData.getInstance().setPostID(postId)
            getViewModel().postType = "posts"
            lifecycleScope.launch { getViewModel().fetchPosts() }
        }
    }

    /**
     * Removes the login flag, login data and profile through PrefsHelper.
     */
    override fun clearSession() {
        PrefsHelper.remove(requireContext(), "isLoggedIn")
        PrefsHelper.remove(requireContext(), "login_data")
        PrefsHelper.remove(requireContext(), "user_profile_data")
    }

    override fun onFilterClicked() {

    }

    override fun onPageLoaded(page: GetAllPagesResponseList) {

    }

    /**
     * Replays the pending bookmark map: ids marked true are sent as one add request, and ids
     * marked false as one remove request. For example, {a: true, b: false} sends add [a] and
     * remove [b]. An empty map reloads the page instead.
     */
    override fun onFragmentReady() {

        val bookmarkedIds = ArrayList<String>()
        val notBookmarkedIds = ArrayList<String>()
        val items = APIData.getInstance().getBookmarkList(requireContext())
        if (items.isNotEmpty()) {
            for ((key, value) in items) {
                if (value) {
                    bookmarkedIds.add(key)
                } else {
                    notBookmarkedIds.add(key)
                }
            }
            if (bookmarkedIds.isNotEmpty()) {
                val body = HashMap<String, Any>().apply {
                    this["post_ids"] = bookmarkedIds
                }
                getViewModel().addBookmark(
                    getViewModel().authHeader,
                    API.amsMasterToken,
                    body
                ) {
                    // Each callback removes its sent ids from the shared map and saves it,
                    // whatever the server result was.
                    bookmarkedIds.forEach { items.remove(it) }
                    APIData.getInstance().saveBookmarkList(items, requireContext())
                }
            }
            if (notBookmarkedIds.isNotEmpty()) {
                val body = HashMap<String, Any>().apply {
                    this["post_ids"] = notBookmarkedIds
                }
                getViewModel().removeBookmark(
                    getViewModel().authHeader,
                    API.amsMasterToken,
                    body
                ) {
                    notBookmarkedIds.forEach { items.remove(it) }
                    APIData.getInstance().saveBookmarkList(items, requireContext())
                }
            }
        } else {
            onRefreshButtonClick()
        }
    }

    /**
     * Uses the same precedence as the first load: a page id first, then a post id.
     */
    override fun onRefreshButtonClick() {
        binding.custPagesView.showProgressBar()

        if (!pageId.isNullOrEmpty()) {
            loadPageDetail(pageId ?: "")
        } else if (!postId.isNullOrEmpty()) {
            loadPost(postId ?: "")
        }
    }

    override fun onItemLoaded() {
        super<AMSCustomPageListener>.onItemLoaded()
    }

    /**
     * Applies the fonts once to the views that exist now; later font changes come through
     * fontChangeListener.
     */
    private fun applyDynamicFonts(headingFont: android.graphics.Typeface?, paragraphFont: android.graphics.Typeface?) {
        try {
            AppLogger.log("[DynamicFontManager] === Applying Fonts to Page View ===")
            val pageView = binding.custPagesView
            AppLogger.log("[DynamicFontManager] \ud83d\udcdd Applying fonts to page view and child views")
            applyFontRecursively(pageView, headingFont, paragraphFont)
            AppLogger.log("[DynamicFontManager] \u2705 Fonts applied successfully to page view")
        } catch (e: Exception) {
            AppLogger.log("[DynamicFontManager] \u274c Error applying fonts to page view: ${e.message}")
        }
    }

    /**
     * Walks view groups depth first and sets a font only on TextViews, including subclasses such
     * as buttons. For example, text 14 pixels high with 30 characters gets the heading font
     * because it is under 50 characters, while the same size with 120 characters gets the
     * paragraph font.
     */
    private fun applyFontRecursively(
        view: android.view.View, headingFont: android.graphics.Typeface?, paragraphFont: android.graphics.Typeface?
    ) {
        try {
            when (view) {
                is android.view.ViewGroup -> {
                    for (index in 0 until view.childCount) {
                        val child = view.getChildAt(index)
                        applyFontRecursively(child, headingFont, paragraphFont)
                    }
                }

                is android.widget.TextView -> {
                    val existingTypeface = view.getTypeface()
                    val existingName = if (existingTypeface != null) {
                        existingTypeface.toString()
                    } else {
                        "null"
                    }
                    // Large or short text gets the heading font, long body text the paragraph font
                    val fontToUse = if (view.getTextSize() > 16f || view.getText().toString().length < 50) {
                        headingFont
                    } else {
                        paragraphFont
                    }

                    view.setTypeface(fontToUse)
                    AppLogger.log("[DynamicFontManager] \ud83d\udcdd Applied font to TextView: $existingName -> $fontToUse")
                }
            }
        } catch (e: Exception) {
            // A failure on one view is only logged, but it stops the walk below that view.
            AppLogger.log("[DynamicFontManager] \u26a0\ufe0f Could not apply font to view: ${view.javaClass.getSimpleName()}")
        }
    }

    /**
     * Runs [onSuccess] once access to the "dynamic_options" use case is granted
     * for the item given by [apiType] and [targetId].
     */
    private fun showDynamicOptions(
        apiType: String,
        targetId: String?,
        onSuccess: () -> Unit
    ) {
        // The id is trimmed, and a blank id becomes null: " 42 " is sent as "42", and "  " as
        // null.
        PremiumAccessHelper.checkAccess(
            fragment = this,
            useCase = "dynamic_options",
            settings = APIData.getInstance().getSettingsData(requireContext()),
            params = mapOf(
                "item_type" to apiType,
                "item_id"   to targetId?.trim()?.takeIf { it.isNotEmpty() }
            ),
            onSuccess = onSuccess
        )
    }

}
