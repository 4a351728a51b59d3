/*
 * Each method is a suspend wrapper that passes its arguments unchanged to the ApiInterface call of
 * the same name inside SafeApiCall. Callers therefore get SafeApiCall's result rather than the raw
 * response. The methods must run in a coroutine, and their order is left to the screens.
 */
package app.repository

import app.base.SafeApiCall
import app.zaltedor.android.base.AppDatabase
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.NetworkManager
import prefs.PrefsHelper

/**
 * Repository of the splash, settings, web view, filter and CMS page/post screens
 * (repository.SplashRepository names the same class).
 */
class WebViewPresenter(
    val apiInterface: ApiInterface,
    val db: AppDatabase?,
    val networkManager: NetworkManager?
) : PrefsHelper() {
    /**
     * Needs only the master token, so it works before sign-in.
     */
    suspend fun getSettings(masterToken: String) = SafeApiCall { apiInterface.getSettings(masterToken) }

    suspend fun getAttributes(masterToken: String) = SafeApiCall { apiInterface.getAttributes(masterToken) }

    /**
     * The authorization argument is the full header value "<token_type> <access_token>", not the
     * bare token.
     */
    suspend fun getProfile(authorization: String, masterToken: String) =
        SafeApiCall { apiInterface.getProfile(authorization, masterToken) }

    /**
     * The body map is serialized to JSON as it is, for example mapOf("post_ids" to listOf("12",
     * "15")).
     */
    suspend fun addBookmarks(authorization: String, masterToken: String, body: Map<String, Any>) =
        SafeApiCall { apiInterface.addBookmarks(authorization, masterToken, body) }

    suspend fun removeBookmarks(authorization: String, masterToken: String, body: Map<String, Any>) =
        SafeApiCall { apiInterface.removeBookmarks(authorization, masterToken, body) }

    suspend fun getPageDetail(pageId: String, masterToken: String) =
        SafeApiCall { apiInterface.getPageDetail(pageId, masterToken) }

    /**
     * Always sends an Authorization value here, even though the endpoint also accepts none.
     */
    suspend fun getPostDetail(postId: String, authorization: String, masterToken: String) =
        SafeApiCall { apiInterface.getPostDetail(postId, authorization, masterToken) }

    /**
     * postType selects the path ("posts", "bookmarks" or "pages"). Each map entry becomes a query
     * parameter, so mapOf("limit" to "10", "skip" to "20") requests the third page of ten.
     */
    suspend fun getPosts(postType: String, authorization: String, masterToken: String, query: Map<String, String>) =
        SafeApiCall { apiInterface.getPosts(postType, authorization, masterToken, query) }
}
