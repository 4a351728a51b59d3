package iap

import app.zaltedor.android.network.response.settingsResponse.SettingsResponse

/** Finds the store product that the settings' iap_linkings put on a premium feature. */
object ProductIdMapper {

    /**
     * [featureId] is the linking's module_type (e.g. "settings", "chat", "bookmark"); [fixedProductId],
     * when given, is the module_key that names one feature of the module (e.g. "offline_mode").
     * A linking for that exact key wins, else a linking for the whole module. Null means not premium.
     */
    @JvmStatic
    fun getProductIdFromSettings(featureId: String, settings: SettingsResponse?, fixedProductId: Any?): String? {
        // A missing level anywhere in the settings means not premium.
        val linkings = settings?.billing?.subscription_add_ons?.iap?.iap_linkings ?: return null
        // A null or blank key becomes "", which matches linkings whose module_key is null or
        // empty.
        val key = fixedProductId?.toString()?.trim().orEmpty()
        // For example, module "settings" with key "offline_mode" first looks for that exact pair.
        val linking = linkings.firstOrNull { it.module_type == featureId && it.module_key.orEmpty() == key }
            ?: linkings.firstOrNull { it.module_type == featureId && it.module_key.isNullOrEmpty() }
        // A blank product id also counts as not premium.
        return linking?.product_id?.trim()?.takeIf { it.isNotEmpty() }
    }
}
