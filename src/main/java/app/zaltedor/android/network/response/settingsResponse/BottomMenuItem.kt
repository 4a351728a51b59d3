package app.zaltedor.android.network.response.settingsResponse

/** An entry of the home bottom bar (settings.bottom_menu_items). */
class BottomMenuItem(
    var item_type: String? = null,
    var status: Int? = null,
    var open_in_external_browser: Boolean? = null,
    var web_view_url: String? = null,
    var item_name: String? = null,
    var item_id: String? = null
)

/** An entry of a custom menu. */
class CustomProMenus(
    var item_type: String? = null,
    var open_in_external_browser: Boolean? = null,
    var web_view_url: String = "",
    var item_name: String? = null,
    var item_id: String? = null,
    var status: Int? = null
)
