package app.zaltedor.android.network.response

/** Plain acknowledgement: {"status": 200, "message": "..."}. */
class CommonResponse(var status: Int? = null, var message: String? = null)
