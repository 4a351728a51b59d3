package app.zaltedor.android.network

/**
 * App-wide constants and session values. Argument keys read from Java (API.INSTANCE.getX()) are
 * plain vals; the rest are consts or vars read as API.X from Kotlin.
 */
object API {
    // Fragment argument keys
    val FROM_BOTTOM = "from_bottom"
    val FROM_POST = "from_post"
    val POST_ID = "post_id"
    val PAGE_ID = "page_id"
    val POST_TITLE = "post_title"
    val CATEGORY_ID = "category_id"
    val TAG_ID = "tag_id"
    const val FROM_SPLASH = "from_splash"
    const val FROM_START = "from_start"
    // The post list's (BlogListFragment) id lists and title, under the keys it reads
    const val CATEGORY_IDS = "category_id"
    const val TAG_IDS = "tag_id"
    /**
     * Same string as POST_TITLE.
     */
    const val SCREEN_TITLE = "post_title"

    // Preference keys for the chosen and the default language
    const val LANG = "selected_language"
    const val DEFAULT_LANG = "default_language"

    const val PASSWORD_CHARACTER_LIMIT = 8
    const val POST_LIMIT = 10
    const val APP_CODE_VERSION = "1"
    const val IS_DEMO = false
    const val APPETIZE_BUILD = false
    const val AMS_ENVIRONMENT = "live"

    /** Base URL of the backend; set by config.ApiEnvironment.configure. Ends with "/". */
    @JvmStatic
    var BASE_URL = "http://127.0.0.1:8080/"

    @JvmStatic
    var amsMasterToken = ""
    var AMSAdminToken = ""
    var AMS_CLIENT_ID = ""
    var AMS_CLIENT_SECRET = ""

    /** Label used when no language title is stored. */
    var languageAPI = "English"

    /** 1 when push notifications are part of this build. */
    @JvmStatic
    fun isPushNotificationEnable(): Int = 1
}
