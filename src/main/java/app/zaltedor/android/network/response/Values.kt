package app.zaltedor.android.network.response

/** One selectable value of a filter group. */
class Values(var id: String? = null, var name: String? = null)

/** An order of the signed-in user's purchases. */
class OrderResponse(
    var order_id: String? = null,
    var product_id: String? = null,
    var purchase_time: Long? = null,
    var status: String? = null
)
