package app.zaltedor.android.network.response

/** Error JSON of a 4xx reply: {"message": "...", "error": "...", "errors": [{"message": "..."}]}. */
class ErrorBody(
    val errors: List<ErrorItem>? = null,
    val message: String = "",
    val error: String? = null
) {
    /**
     * One entry of "errors"; message stays null when the entry has none.
     */
    class ErrorItem(val message: String? = null)
}
