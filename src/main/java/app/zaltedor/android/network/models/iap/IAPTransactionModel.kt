package app.zaltedor.android.network.models.iap

/** Body of iap/save-transaction: one Play purchase as the backend records it. */
data class IAPTransactionModel(
    val platform: String,
    val device_type: String,
    val purchased_device: String?,
    val product_id: String?,
    val purchase_token: String?,
    val order_id: String?,
    val package_name: String?,
    val purchase_time: Long,
    val is_auto_renewing: Boolean,
    val purchase_state: String? = null,
    val isAcknowledged: String? = null,
    val obfuscated_account_id: String? = null,
    val product_type: String? = null,
    val purchase_type: String? = null,
    val price: String? = null,
    val currency: String? = null
)
