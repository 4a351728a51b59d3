package prefs

import android.content.Context
import android.util.Log

/**
 * Base class of the repositories BaseFragment hands to its view model factory, and the app's
 * shared-preference helpers (all in "CMS_SHARED_PREFERENCES"; an unset string reads as "0").
 */
open class PrefsHelper {
    companion object {
        private fun prefs(context: Context) =
            context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)

        /**
         * An absent key and a stored null both read as "0", so callers cannot tell unset from a
         * stored "0".
         */
        fun get(key: String, context: Context): String = prefs(context).getString(key, "0") ?: "0"

        fun getPrefString(key: String, context: Context) = get(key, context)

        /**
         * apply() writes in the background; a read right after still sees the new value.
         */
        fun put(value: String, key: String, context: Context) = prefs(context).edit().putString(key, value).apply()

        fun remove(key: String, context: Context) = prefs(context).edit().remove(key).apply()

        /**
         * The same removal with the arguments in the other order.
         */
        fun remove(context: Context, key: String) = remove(key, context)

        fun isLoggedIn(context: Context) = prefs(context).getBoolean("isLoggedIn", false)

        @JvmStatic
        fun logError(error: Throwable) {
            Log.e("PrefsHelper", error.message ?: error.toString(), error)
        }
    }
}
