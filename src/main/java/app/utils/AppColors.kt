package app.utils

import android.content.Context
import android.graphics.Color
import app.zaltedor.android.network.APIData
import com.appmysite.baselibrary.model.AMSColorItem
import com.appmysite.baselibrary.model.AMSColorModel
import com.appmysite.baselibrary.utils.AMSColorUtils

/**
 * Turns the backend's colour settings (app_data holds a hex colour such as "#1A73E8") into the
 * base library's colour models, and keeps the app-wide display flags.
 */
object AppColors {
    var featureFlag = false
    var skipNetworkCheck = false
    var skipLanguageDownload = false
    var isRtl = false
        /**
         * Changed only through setRtl.
         */
        private set

    val colorModel = AMSColorModel()

    fun setRtl(rtl: Boolean) {
        isRtl = rtl
    }

    /** One-stop colour; [alpha] is an opacity fraction, written "1" or "1F". */
    fun fromHex(hex: String, alpha: String): AMSColorModel {
        // An unparsable hex falls back to black instead of throwing.
        val rgb = try { Color.parseColor(hex.trim()) } catch (e: IllegalArgumentException) { Color.BLACK }
        // Example: "0.5F" gives 0.5, so alpha 127 (0x7F); unreadable values mean opaque,
        // out-of-range ones are clamped to 0..1.
        val opacity = alpha.trim().removeSuffix("F").removeSuffix("f").toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
        // Any alpha inside hex is replaced: "#801A73E8" with alpha "1" becomes 0xFF1A73E8.
        return AMSColorModel(listOf(AMSColorItem((rgb and 0xFFFFFF) or ((opacity * 255).toInt() shl 24))))
    }

    /**
     * Backend colours carry no opacity of their own, so these are always fully opaque.
     */
    fun fromAppData(appData: String) = fromHex(appData, "1")

    fun colorFrom(appData: String) = fromAppData(appData)

    fun colorFrom(hex: String, alpha: String) = fromHex(hex, alpha)

    fun textColorFrom(appData: String) = fromAppData(appData)

    fun toColor(appData: String) = fromAppData(appData)

    fun toBackgroundColor(appData: String) = fromAppData(appData)

    fun defaultColor() = fromHex("#000000", "1")

    fun defaultBackgroundColor() = fromHex("#FFFFFF", "1")

    fun isLanguageEnabled(context: Context) = APIData.getInstance().isLanguageEnabled(context)

    /** Stores the user's offline-mode choice and hands it to the base library. */
    fun saveNetworkStatus(context: Context, offlineModeOn: Boolean) {
        prefs(context).edit().putBoolean("offline_mode_enabled", offlineModeOn).apply()
        // The preference is written first, then the base library flag; getNetworkStatus reads only
        // the preference.
        AMSColorUtils.offlineMode = offlineModeOn
    }

    fun getNetworkStatus(context: Context) = prefs(context).getBoolean("offline_mode_enabled", false)

    fun isOfflineModeEnabled(context: Context) = getNetworkStatus(context)

    private fun prefs(context: Context) =
        context.getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
}
