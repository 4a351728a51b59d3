package app.zaltedor.android.network

import app.zaltedor.android.network.response.ErrorBody

/** Result of a backend call, as app.base.SafeApiCall builds it. */
sealed class Resource<out T> {
    /**
     * The parsed reply; a Failure carries the status and error body instead.
     */
    data class Success<out T>(val value: T) : Resource<T>()

    /** isNetworkError is true only for a timeout; errorCode is the HTTP status when there was one. */
    data class Failure(
        val isNetworkError: Boolean,
        val errorCode: Int?,
        val errorBody: ErrorBody?,
        val message: String = ""
    ) : Resource<Nothing>()
}
