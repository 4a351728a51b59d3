package app.zaltedor.android.network

import android.content.Context
import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.login.LoginData
import app.zaltedor.android.network.response.GetAllPagesResponseList
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import config.ApiEnvironment

/**
 * Session data shared by the screens: settings, login data, master token, bookmarks and the image
 * base URL, kept in memory and as Gson JSON in the "CMS_SHARED_PREFERENCES" preferences.
 */
class APIData private constructor() {

    enum class SORTING { ASC, DESC, FEATURE }

    private val gson = Gson()
    private var settings: SettingsResponse? = null
    private var imageBaseUrl = ""
    private var postId: String? = null

    /** Posts already loaded, by id, so a detail screen can show one without refetching. */
    @get:JvmName("postListHashValue")
    @set:JvmName("postListHashValue")
    var postListHash = HashMap<String, GetAllPagesResponseList>()
    private val pageListHash = HashMap<String, GetAllPagesResponseList>()
    private val attributeListHash = HashMap<String, AttributeValues?>()

    /**
     * These return the live maps, not copies, so changes made by callers are shared app-wide.
     */
    fun getPostListHash(): HashMap<String, GetAllPagesResponseList> = postListHash
    fun getPageListHash(): HashMap<String, GetAllPagesResponseList> = pageListHash
    fun getAttributeListHash(): HashMap<String, AttributeValues?> = attributeListHash

    fun setPostID(id: String?) {
        postId = id
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

    /**
     * appContext is lateinit; reading it before MainApplication.onCreate throws, and that becomes
     * null here.
     */
    private fun appContext(): Context? = try {
        MainApplication.appContext
    } catch (e: Exception) {
        null
    }

    /** Settings in memory; a non-null value is also stored under "settingsData". */
    fun setSettingsData(data: SettingsResponse?) {
        settings = data
        // Null clears only the memory copy; the stored JSON stays, so getSettingsData(context) can
        // reload it.
        if (data != null) appContext()?.let { prefs(it).edit().putString("settingsData", gson.toJson(data)).apply() }
    }

    /**
     * Without a context, falls back to the application context, or to null before that is set.
     */
    fun getSettingsData(): SettingsResponse? = settings ?: appContext()?.let { getSettingsData(it) }

    /** Settings in memory, else the stored copy. */
    fun getSettingsData(context: Context): SettingsResponse? {
        settings?.let { return it }
        // A missing entry reads as "0" and is treated like an empty one.
        val json = prefs(context).getString("settingsData", "0")
        if (json.isNullOrEmpty() || json == "0") return null
        return try {
            // The parsed copy is also kept in memory; unparsable JSON gives null and leaves memory
            // empty.
            gson.fromJson(json, SettingsResponse::class.java).also { settings = it }
        } catch (e: Exception) {
            null
        }
    }

    /** True when the language add-on is switched on in the settings. */
    fun isLanguageEnabled(context: Context): Boolean =
        getSettingsData(context)?.billing?.subscription_add_ons?.language_support_feature?.status == 1

    fun setLoginData(context: Context, json: String) {
        prefs(context).edit().putString("login_data", json).apply()
    }

    fun getLoginData(context: Context): LoginData? {
        // A missing entry or unparsable JSON gives null.
        val json = prefs(context).getString("login_data", null) ?: return null
        return try {
            gson.fromJson(json, LoginData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** The app's master token: the stored "master_token", else the build's setting. */
    fun getMasterToken(context: Context): String {
        val stored = prefs(context).getString("master_token", "") ?: ""
        // An empty stored token falls back to ApiEnvironment's.
        return stored.ifEmpty { ApiEnvironment.masterToken() }
    }

    /** Ids of the user's bookmarked posts, newest first. */
    fun getBookmarkData(context: Context): List<String> {
        val json = prefs(context).getString("bookmark_data", null) ?: return emptyList()
        // JSON "null" parses to null, which becomes an empty list.
        return gson.fromJson(json, object : TypeToken<ArrayList<String>>() {}.type) ?: emptyList()
    }

    fun setBookmarkData(context: Context, ids: List<String>) {
        // The list is stored whole, in the order given.
        prefs(context).edit().putString("bookmark_data", gson.toJson(ids)).apply()
    }

    /** Bookmark changes not yet sent: post id to true (add) or false (remove). */
    fun getBookmarkList(context: Context): HashMap<String, Boolean> {
        val json = prefs(context).getString("bookmark_list", null) ?: return HashMap()
        // JSON "null" parses to null, which becomes an empty map.
        return gson.fromJson(json, object : TypeToken<HashMap<String, Boolean>>() {}.type) ?: HashMap()
    }

    fun saveBookmarkList(items: HashMap<String, Boolean>, context: Context) {
        prefs(context).edit().putString("bookmark_list", gson.toJson(items)).apply()
    }

    /** Keeps the base URL of uploaded images: aws_url/user_id/app_id/. */
    fun setImageResources(data: SettingsResponse?) {
        // Null settings or aws_url keep the previous base. Example: aws_url A, user_id 5, app_id 9
        // give "A/5/9/".
        if (data?.aws_url != null) imageBaseUrl = "${data.aws_url}/${data.user_id}/${data.app_id}/"
    }

    /** Full URL of an image uploaded for a page or post; absolute URLs are kept. */
    fun getAPIPageUrl(path: String?, context: Context): String {
        // Builds the base from settings when a URL is asked for before setImageResources ran.
        if (imageBaseUrl.isEmpty()) setImageResources(getSettingsData(context))
        // Null gives "", empty stays "", and any path starting with "http" (https included) is
        // returned as is.
        if (path.isNullOrEmpty() || path.startsWith("http")) return path ?: ""
        // Example: "img/a.png" becomes base + "cms/img/a.png".
        return imageBaseUrl + "cms/" + path
    }

    /** Full URL of an attribute icon, or null for no icon. */
    fun getAPIPageIconUrl(name: String?): String? {
        if (name.isNullOrEmpty()) return null
        // Unlike getAPIPageUrl this never loads settings, so an unset base yields "icons/" + name.
        return if (name.startsWith("http")) name else imageBaseUrl + "icons/" + name
    }

    /** Full URL of an author's profile image, or null when there is none. */
    fun getProfileImageUrl(userId: String, profileImage: String?): String? {
        if (profileImage.isNullOrEmpty()) return null
        // Example: userId 7 and "me.jpg" give base + "users/7/me.jpg".
        return if (profileImage.startsWith("http")) profileImage else "${imageBaseUrl}users/$userId/$profileImage"
    }

    companion object {
        /**
         * One instance for the whole process, created with the class.
         */
        private val shared = APIData()

        @JvmStatic
        fun getInstance(): APIData = shared

        /**
         * Same object as getInstance(); the JvmName keeps the Java getter distinct.
         */
        @get:JvmName("instanceValue")
        val instance: APIData
            get() = shared
    }
}
