package app.zaltedor.android.network.models

/** Additional data of a push notification: what to open when it is clicked. */
data class NotificationHandler(
    var item_type: String? = null,
    var item_id: String? = null,
    var url: String? = null
)
