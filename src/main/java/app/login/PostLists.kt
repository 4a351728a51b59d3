package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.login.viewmodel.BookmarkStateModel
import app.repository.WebViewPresenter
import app.viewmodel.SessionStore
import app.zaltedor.android.databinding.FragmentPostListBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.ValueListFilter
import app.zaltedor.android.network.response.GetAllPagesResponseList
import app.zaltedor.android.network.response.Values
import app.zaltedor.android.ui.listener.FilterListener
import app.zaltedor.android.ui.listener.PostPagingListener
import billing.MenuClickAction
import com.appmysite.baselibrary.custompost.AMSPostListComposeView
import com.appmysite.baselibrary.custompost.AMSPostListListener
import com.appmysite.baselibrary.custompost.AMSPostListValue
import iap.PremiumAccessHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import prefs.PrefsHelper
import viewmodel.PostListViewModel
import kotlin.coroutines.Continuation

/**
 * The post list screen: posts of [postType] shown in the post list view. RefreshTrigger kind 0
 * reloads them (RefreshCoroutine) and shows the list again (onRefreshButtonClick); a session
 * refresh while the screen is in the back stack (kind 1) reloads on the next resume.
 */
open class Callback : BaseFragment<PostListViewModel, FragmentPostListBinding, WebViewPresenter>(), AMSPostListListener {
    @JvmField
    var postListView: AMSPostListComposeView? = null
    @JvmField
    var refreshRequested = false
    /** Set while an add that passed the premium check runs again ([onBookmarkGranted]). */
    @JvmField
    var bookmarkPending = false
    val sessionStore: SessionStore by activityViewModels()
    val bookmarkStateModel: BookmarkStateModel by activityViewModels()
    /** Set by the list view: true for the list layout, false for the grid. */
    var isVertical = false
    private var collectJob: Job? = null
    open val postType = "posts"
    open val defaultTitle = "Posts"

    override fun getViewModelClass() = PostListViewModel::class.java

    override fun createRepository(): PrefsHelper =
        WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentPostListBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postListView = binding.postView
        binding.postView.setTitle(arguments?.getString(API.POST_TITLE) ?: defaultTitle)
        // Set before the first RefreshTrigger run at the end of this method.
        viewModel.postType = postType
        // Guests get no auth header. A signed-in user's is "<token_type> <access_token>", e.g.
        // "Bearer abc".
        APIData.getInstance().getLoginData(requireContext())
            ?.let { viewModel.setAuthHeader("${it.token_type} ${it.access_token}") }
        sessionStore.refreshEvent.observe(viewLifecycleOwner) { RefreshTrigger(this, 1).invoke(it) }
        binding.postView.setListener(this)
        // The first load runs only after the listener is set.
        RefreshTrigger(this, 0).invoke(true)
    }

    override fun onResume() {
        super.onResume()
        // Runs the reload that a session refresh asked for while the screen was in the back stack.
        if (refreshRequested) RefreshTrigger(this, 0).invoke(true)
    }

    /** Shows the posts again from the start: (re)collects them into the list view. */
    override fun onRefreshButtonClick() {
        refreshRequested = false
        // With no view (before creation or after destroy) there is nothing to collect into.
        if (view == null) return
        // The earlier collection is cancelled so two collectors never feed the list at once.
        collectJob?.cancel()
        collectJob = viewLifecycleOwner.lifecycleScope.launch { collectPosts() }
    }

    open suspend fun collectPosts() =
        viewModel.pagingFlow.collect(PostPagingCollector(this, if (isVertical) 1 else 0))

    /** Fetches the posts from the backend into the view model's flow. */
    open suspend fun loadPosts() = viewModel.fetchPosts()

    override fun getAdapterType(isVertical: Boolean) {
        // The layout change restarts collection so items follow the new layout.
        this.isVertical = isVertical
        onRefreshButtonClick()
    }

    override fun onItemPostClick(positionItem: AMSPostListValue) {
        val id = positionItem.itemId ?: return
        addFragment(CmsPostFragment().apply {
            arguments = Bundle().apply {
                putString(API.POST_ID, id)
                putBoolean(API.FROM_POST, true)
            }
        })
    }

    /**
     * An add first passes the premium check; [onBookmarkGranted] then calls back with [bookmarkPending]
     * set. Guests are sent to sign in.
     */
    override fun onBookmarkClicked(postId: String, isBookmarked: Boolean, completion: (Boolean) -> Unit) {
        // Adds that have not passed the premium check go through it first. Removals skip it.
        if (isBookmarked && !bookmarkPending) {
            PremiumAccessHelper.checkAccess(
                fragment = this,
                featureId = "bookmark",
                settings = APIData.getInstance().getSettingsData(requireContext()),
                onAccessGranted = { onBookmarkGranted(postId, completion) }
            )
            // The add is stored only from the granted callback, not here.
            return
        }
        // Guests are signed out of the session store and sent to login. Nothing is stored.
        if (!PrefsHelper.isLoggedIn(requireContext())) {
            sessionStore.onLogout()
            addFragment(LoginFragment())
            return
        }
        storeBookmark(postId, isBookmarked) { ids, ok -> onBookmarkStored(ids, ok, completion) }
        bookmarkStateModel.onBookmarkResult(postId, isBookmarked)
    }

    open fun onBookmarkGranted(postId: String, completion: (Boolean) -> Unit) {
        bookmarkPending = true
        // finally clears the flag even if the call throws, so the next add is checked again.
        try { onBookmarkClicked(postId, true, completion) } finally { bookmarkPending = false }
    }

    open fun onBookmarkStored(ids: ArrayList<String>, ok: Boolean, completion: (Boolean) -> Unit) = completion(ok)

    /** Stores the toggle and shows it on the post lists, then sends it; [onResult] gets the server's answer. */
    fun storeBookmark(postId: String, isBookmarked: Boolean, onResult: (ArrayList<String>, Boolean) -> Unit) {
        // A copy: the saved list changes only through setBookmarkData below.
        val ids = ArrayList(APIData.getInstance().getBookmarkData(requireContext()))
        // Adds go to the front and never twice, and removing an absent id changes nothing. For
        // example, [7, 3] plus 5 gives [5, 7, 3].
        if (!isBookmarked) ids.remove(postId) else if (postId !in ids) ids.add(0, postId)
        // Saved and shown before the server answers, so the toggle appears even when the request
        // fails.
        APIData.getInstance().setBookmarkData(requireContext(), ids)
        AMSPostListComposeView.triggerBookmarkUpdateString(ids)
        // Only the toggled id is sent, not the whole list.
        val body = hashMapOf<String, Any>("post_ids" to arrayListOf(postId))
        if (isBookmarked) viewModel.addBookmark(viewModel.authHeader, API.amsMasterToken, body) { onResult(ids, it) }
        else viewModel.removeBookmark(viewModel.authHeader, API.amsMasterToken, body) { onResult(ids, it) }
    }
}

/** Reloads [owner]'s posts (RefreshTrigger kind 0); [completion] is unused. */
class RefreshCoroutine(private val owner: Callback, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skips the reload once the fragment is no longer added.
        if (owner.isAdded) owner.loadPosts()
    }
}

/** The signed-in user's bookmarked posts; un-bookmarking removes a post from the list. */
class BookmarkFragment : Callback() {
    override val postType = "bookmarks"
    override val defaultTitle = "Bookmarks"

    override suspend fun collectPosts() = SettingsFlowCollector(this).collectPagingFlow()

    override fun onBookmarkClicked(postId: String, isBookmarked: Boolean, completion: (Boolean) -> Unit) {
        // This screen skips the premium and sign-in checks of the base class.
        storeBookmark(postId, isBookmarked) { ids, ok ->
            completion(ok)
            // Only a removal drops the post, and only while the view exists, because the coroutine
            // runs in the view's scope.
            if (!isBookmarked && view != null) {
                viewLifecycleOwner.lifecycleScope.launch { BookmarkRemovalCoroutine(this@BookmarkFragment, postId, ids).removePost() }
            }
        }
    }
}

/**
 * Posts of the categories (CATEGORY_ID) or tags (TAG_ID) given in the arguments, titled by
 * POST_TITLE. A bookmark toggle stores the new selection in the view model (PostBooleanResultHandler).
 * Its Filter control opens FilterFragment over the categories and tags of the loaded posts and the
 * site's attributes.
 */
class BlogListFragment : Callback(), PostPagingListener, FilterListener {
    /** Loaded posts by id, for the detail screen (MenuClickAction's default kind). */
    val postMap = HashMap<String, GetAllPagesResponseList>()
    private var originalFilter: ValueListFilter? = null
    private var appliedFilter = ValueListFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Query params, listener and filter flag are set before super, whose first load must see
        // them.
        val args = arguments
        // For example, categories [3, 8] become filter[category]=3,8.
        args?.getStringArrayList(API.CATEGORY_ID)?.let { viewModel.queryParams["filter[category]"] = it.joinToString(",") }
        args?.getStringArrayList(API.TAG_ID)?.let { viewModel.queryParams["filter[post_tag]"] = it.joinToString(",") }
        viewModel.listener = this
        binding.postView.isFilterEnabled = true
        super.onViewCreated(view, savedInstanceState)
    }

    private fun group(id: String, label: String, terms: List<GetAllPagesResponseList.Term>) =
        AttributeValues(id, label, attributeList = terms.distinctBy { it.id }.mapTo(ArrayList()) { Values(it.id, it.name) })

    override fun onFilterClicked() {
        // Built on the first open only, from the posts loaded by then; later opens reuse it.
        if (originalFilter == null) {
            val groups = arrayListOf(group("category", "Categories", postMap.values.flatMap { it.categories }),
                group("post_tag", "Tags", postMap.values.flatMap { it.tags }))
            groups.addAll(APIData.getInstance().getAttributeListHash().values.filterNotNull())
            originalFilter = ValueListFilter(groups, arguments?.containsKey(API.TAG_ID) == true, arguments?.containsKey(API.CATEGORY_ID) == true)
            appliedFilter = originalFilter!!.deepCopy()
        }
        addFragment(FilterFragment().also { it.listener = this })
    }

    override fun getTempFilter() = appliedFilter

    /**
     * Throws if called before the first onFilterClicked.
     */
    override fun getOriginalFilter() = originalFilter!!

    /** Each group's picks go into the query as filter[<group id>]; the posts are then loaded again. */
    override fun onAttributesChanged(items: ArrayList<AttributeValues>) {
        for (item in items) {
            // A group with no picks gets null, not an empty string, and a pick without an id adds
            // an empty entry. For example, picks 4 and 9 in "category" give filter[category]=4,9.
            viewModel.queryParams["filter[${item.aId}]"] = item.selectedAttributeList.joinToString(",") { it.id ?: "" }.ifEmpty { null }
        }
        appliedFilter.attributeList = items
        // Every change reloads the posts with the new query.
        RefreshTrigger(this, 0).invoke(true)
    }

    override suspend fun collectPosts() = if (isVertical) EventCollector(this).collect() else StateCollector(this).collect()

    /** LoadPagesCoroutine starts the fetch in the view model's scope and returns at once. */
    override suspend fun loadPosts() {
        LoadPagesCoroutine(this, null, null).invoke(lifecycleScope, null)
    }

    override fun onPageLoaded(page: GetAllPagesResponseList) {
        // Pages without an id are not kept. A later page with the same id replaces the earlier
        // one.
        page.id?.let { postMap[it] = page }
    }

    override fun onItemPostClick(positionItem: AMSPostListValue) = MenuClickAction(5, this, positionItem).invoke()

    override fun onBookmarkGranted(postId: String, completion: (Boolean) -> Unit) {
        BookmarkAction(this, postId, true, completion, 2).invoke()
    }

    override fun onBookmarkStored(ids: ArrayList<String>, ok: Boolean, completion: (Boolean) -> Unit) {
        PostBooleanResultHandler(completion, this, ids, 0).invoke(ok)
    }
}
