package viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.response.GetAllPagesResponseList
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.listener.PostPagingListener
import com.appmysite.baselibrary.custompost.AMSPostListValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import repository.SplashRepository

/**
 * View model of the splash, settings, web view, filter, CMS page/post and post list screens:
 * app settings, the signed-in user's authorization, bookmarks, page/post details and post lists.
 */
class PostListViewModel(val repository: SplashRepository) : ViewModel() {
    /** Bookmarked post ids as last reported by the screens. */
    @JvmField
    var selection: ArrayList<String> = ArrayList()
    /** "<token_type> <access_token>" of the signed-in user, "" for guests. */
    @JvmField
    var authHeader = ""
    var context: Context? = null
    var listener: PostPagingListener? = null
    var postType = "posts"
    /**
     * fetchPosts drops null values and sends the rest as strings.
     */
    var queryParams: HashMap<String, Any?> = HashMap()

    /**
     * flow and pagingFlow expose this one state, so each new list replaces the old for every
     * collector.
     */
    private val posts = MutableStateFlow(PagingData.empty<AMSPostListValue>())
    /** The post list last loaded by [fetchPosts]; the list screens collect it under both names. */
    val flow: Flow<PagingData<AMSPostListValue>> = posts
    val pagingFlow: Flow<PagingData<AMSPostListValue>> = posts
    /** Tags for the tags view; nothing loads them, so the list stays empty. */
    @JvmField
    val pagingData: Flow<PagingData<Any>> = flowOf(PagingData.empty())

    val splashSettings = MutableLiveData<Resource<SettingsResponse>>()
    /** Language codes the splash screen should download, one after another. */
    val languageResult = MutableLiveData<ArrayList<String>>()
    /** The signed-in user's profile, loaded by [setAuthorization]. */
    val loginResult = MutableLiveData<Resource<Any>>()
    val postList = MutableLiveData<GetAllPagesResponseList>()
    val errors = MutableLiveData<Resource.Failure>()

    fun setAuthHeader(header: String) {
        authHeader = header
    }

    /**
     * Unlike setAuthHeader, also reloads the profile into loginResult with API's master token.
     */
    fun setAuthorization(header: String) {
        authHeader = header
        viewModelScope.launch { loginResult.value = repository.getProfile(header, API.amsMasterToken) }
    }

    fun loadSettings(masterToken: String) {
        // Every call starts a new request; whichever reply arrives last is what splashSettings
        // holds.
        viewModelScope.launch { splashSettings.value = repository.getSettings(masterToken) }
    }

    /** Loads the site's attributes into APIData's attribute map, by id. */
    fun loadAttributes(masterToken: String) {
        viewModelScope.launch {
            val result = repository.getAttributes(masterToken)
            // Entries with a null aId all land under "", each replacing the last; a failure leaves
            // the map unchanged.
            if (result is Resource.Success) result.value.forEach { APIData.getInstance().getAttributeListHash()[it.aId ?: ""] = it }
        }
    }

    /** Same request as [loadSettings]; used when cached settings are already shown. */
    fun refreshSettings(masterToken: String) = loadSettings(masterToken)

    /** Without a master token only the settings cached on the device can be used. */
    fun loadCachedSettings() {
        // No cached settings becomes a Failure, so the splash handles it as it would a failed
        // request.
        splashSettings.value = APIData.getInstance().getSettingsData(MainApplication.appContext)
            ?.let { Resource.Success(it) } ?: Resource.Failure(false, null, null)
    }

    /** Sends [body] ("post_ids") to be bookmarked; [onResult] gets whether the server accepted it. */
    fun addBookmarks(repository: SplashRepository, masterToken: String, body: Map<String, Any>, onResult: (Boolean) -> Unit) {
        // Uses the passed repository and the current authHeader; onResult runs on the main thread.
        viewModelScope.launch { onResult(repository.addBookmarks(authHeader, masterToken, body) is Resource.Success) }
    }

    fun removeBookmarks(repository: SplashRepository, masterToken: String, body: Map<String, Any>, onResult: (Boolean) -> Unit) {
        viewModelScope.launch { onResult(repository.removeBookmarks(authHeader, masterToken, body) is Resource.Success) }
    }

    fun addBookmark(authHeader: String, masterToken: String, body: Map<String, Any>, onResult: (Boolean) -> Unit) {
        // Overwrites the stored header, so later calls use it too.
        this.authHeader = authHeader
        addBookmarks(repository, masterToken, body, onResult)
    }

    fun removeBookmark(authHeader: String, masterToken: String, body: Map<String, Any>, onResult: (Boolean) -> Unit) {
        this.authHeader = authHeader
        removeBookmarks(repository, masterToken, body, onResult)
    }

    /** Applies bookmark changes queued while offline to [selection]. */
    fun offlinedataBookmark(inserted: ArrayList<String>, removed: ArrayList<String>) {
        // Removals first, then inserts not yet present: [1,2] with inserted [2,3] and removed [2]
        // gives [1,2,3]. Duplicates within inserted are all added.
        selection.removeAll(removed.toSet())
        selection.addAll(inserted.filterNot { it in selection })
    }

    fun fetchPage(pageId: String, masterToken: String) {
        viewModelScope.launch { publish(repository.getPageDetail(pageId, masterToken)) }
    }

    fun fetchPost(postId: String, masterToken: String) {
        // Unlike fetchPage, sends authHeader with the request.
        viewModelScope.launch { publish(repository.getPostDetail(postId, authHeader, masterToken)) }
    }

    /**
     * A reply goes to postList or errors, never both; a failure leaves the last postList in place.
     */
    private fun publish(result: Resource<GetAllPagesResponseList>) {
        when (result) {
            is Resource.Success -> postList.value = result.value
            is Resource.Failure -> errors.value = result
        }
    }

    /** Starts a related-post list for [listener]'s post; [fetchPosts] fills it. */
    fun loadRelated(listener: PostPagingListener) {
        this.listener = listener
        // Empties the shared list at once; collectors of flow see no posts until fetchPosts
        // publishes.
        posts.value = PagingData.empty()
    }

    /** Loads posts of [postType] matching [queryParams] into [flow]; [listener] gets each post. */
    suspend fun fetchPosts() {
        val query = HashMap<String, String>()
        // Example: {"filter[category]": "c2", "page": null} sends only filter[category]=c2.
        queryParams.forEach { (key, value) -> if (value != null) query[key] = value.toString() }
        val result = repository.getPosts(postType, authHeader, API.amsMasterToken, query)
        // A failed request keeps the previous list and tells the listener nothing.
        if (result !is Resource.Success) return
        // The listener sees every post before the new list is published.
        result.value.forEach { listener?.onPageLoaded(it) }
        // Only id and title are copied into each list item.
        posts.value = PagingData.from(result.value.map { AMSPostListValue().apply { itemId = it.id; title = it.title } })
    }
}
