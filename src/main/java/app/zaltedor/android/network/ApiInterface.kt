/*
 * Retrofit turns each suspend method into an HTTP request on the annotated path, relative to the
 * base URL. Header parameters become request headers. Form-encoded methods send their fields as
 * the body, while @Body objects go through the Gson converter. The JSON reply is parsed into the
 * declared return type. Because these functions return the model directly, a non-2xx reply is
 * thrown as an HttpException instead of being returned. @JvmSuppressWildcards keeps parameter
 * types such as Map<String, String> free of wildcard variance when Retrofit reads them.
 */
package app.zaltedor.android.network

import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.login.LoginData
import app.zaltedor.android.network.models.login.LoginProvidersData
import app.zaltedor.android.network.models.login.ProfileData
import app.zaltedor.android.network.models.login.VerifyForgotPasswordOTPData
import app.zaltedor.android.network.response.CommonResponse
import app.zaltedor.android.network.response.GetAllPagesResponseList
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Backend endpoints, relative to API.BASE_URL. Every call sends the app's master token in
 * X-Master-Token; calls for a signed-in user also send "Authorization: <token_type> <access_token>".
 * Errors come back as HTTP 4xx with an ErrorBody JSON (401 for a bad token).
 */
@JvmSuppressWildcards
interface ApiInterface {
    /**
     * Settings need only the master token, not a user's Authorization header.
     */
    @GET("settings")
    suspend fun getSettings(@Header(MASTER) masterToken: String): SettingsResponse

    /** The site's post attributes, each with its terms. */
    @GET("attributes")
    suspend fun getAttributes(@Header(MASTER) masterToken: String): List<AttributeValues>

    /**
     * Both headers are required; the profile returned belongs to the user whose token is in
     * authorization.
     */
    @GET("user/profile")
    suspend fun getProfile(@Header(AUTH) authorization: String, @Header(MASTER) masterToken: String): ProfileData

    /**
     * Sends email_address as a form field and returns the sign-in providers the backend reports
     * for that address.
     */
    @FormUrlEncoded
    @POST("user/login-providers")
    suspend fun getLoginProviders(@Field("email_address") email: String, @Header(MASTER) masterToken: String): LoginProvidersData

    /** Body keys: email_address, password, login_type (0 password, 1 Google), social_access_token, social_id / google_social_id. */
    @POST("user/login")
    suspend fun login(@Header(MASTER) masterToken: String, @Body body: HashMap<String?, Any?>): LoginData

    /**
     * The reply is a plain CommonResponse; the code itself is checked later by verifyOTP.
     */
    @FormUrlEncoded
    @POST("user/otp/send")
    suspend fun sendOTP(@Field("email_address") email: String, @Header(MASTER) masterToken: String): CommonResponse

    /**
     * A correct code returns LoginData, the same type that login returns.
     */
    @FormUrlEncoded
    @POST("user/otp/verify")
    suspend fun verifyOTP(
        @Field("email_address") email: String,
        @Field("otp") otp: String,
        @Header(MASTER) masterToken: String
    ): LoginData

    /**
     * Registration also returns LoginData rather than a plain acknowledgement.
     */
    @FormUrlEncoded
    @POST("user/register")
    suspend fun registerUser(
        @Field("email_address") email: String,
        @Field("password") password: String,
        @Header(MASTER) masterToken: String
    ): LoginData

    /**
     * Like sendOTP, this takes only the email address and returns a CommonResponse.
     */
    @FormUrlEncoded
    @POST("user/forgot-password/send-otp")
    suspend fun forgotPassword(@Field("email_address") email: String, @Header(MASTER) masterToken: String): CommonResponse

    /**
     * Takes the same fields as verifyOTP but returns VerifyForgotPasswordOTPData instead of
     * LoginData.
     */
    @FormUrlEncoded
    @POST("user/forgot-password/verify-otp")
    suspend fun verifyForgotPasswordOTP(
        @Field("email_address") email: String,
        @Field("otp") otp: String,
        @Header(MASTER) masterToken: String
    ): VerifyForgotPasswordOTPData

    /**
     * The reset step sends a reset_token and the new password as form fields.
     */
    @FormUrlEncoded
    @POST("user/forgot-password/reset")
    suspend fun resetPassword(
        @Field("reset_token") resetToken: String,
        @Field("password") password: String,
        @Header(MASTER) masterToken: String
    ): CommonResponse

    /**
     * Retrofit URL-encodes pageId into {id}, so "42" requests pages/42.
     */
    @GET("pages/{id}")
    suspend fun getPageDetail(@Path("id") pageId: String, @Header(MASTER) masterToken: String): GetAllPagesResponseList

    /**
     * Retrofit leaves out a header whose value is null, so a guest request is sent without
     * Authorization.
     */
    @GET("posts/{id}")
    suspend fun getPostDetail(
        @Path("id") postId: String,
        @Header(AUTH) authorization: String?,
        @Header(MASTER) masterToken: String
    ): GetAllPagesResponseList

    /**
     * postType "posts" lists posts, "bookmarks" the signed-in user's bookmarked posts, "pages" pages.
     * Query: sorting (asc|desc|featured), limit, skip, filter[category], filter[post_tag], filter[<attribute id>]
     * (comma-separated ids), filter[is_featured], author.
     */
    @GET("{postType}")
    suspend fun getPosts(
        @Path("postType") postType: String,
        @Header(AUTH) authorization: String?,
        @Header(MASTER) masterToken: String,
        @QueryMap query: Map<String, String>
    ): List<GetAllPagesResponseList>

    /** Body: {"post_ids": [ids]}. */
    @POST("bookmarks/add")
    suspend fun addBookmarks(
        @Header(AUTH) authorization: String,
        @Header(MASTER) masterToken: String,
        @Body body: Any
    ): CommonResponse

    /**
     * Takes the same body shape as bookmarks/add.
     */
    @POST("bookmarks/remove")
    suspend fun removeBookmarks(
        @Header(AUTH) authorization: String,
        @Header(MASTER) masterToken: String,
        @Body body: Any
    ): CommonResponse

    /**
     * These are const so that they can be used as annotation arguments above.
     */
    companion object {
        const val AUTH = "Authorization"
        const val MASTER = "X-Master-Token"
    }
}
