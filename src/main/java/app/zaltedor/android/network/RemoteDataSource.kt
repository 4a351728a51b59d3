/*
 * Each call refreshes the environment and builds a new OkHttp client with 30-second connect and
 * read timeouts. It then creates the service on a Retrofit using the Gson converter.
 */
package app.zaltedor.android.network

import config.ApiEnvironment
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds Retrofit services on API.BASE_URL (refreshed from ApiEnvironment first). */
class RemoteDataSource {
    fun <Api> buildApi(api: Class<Api>): Api {
        // Runs first because BASE_URL is read just below.
        ApiEnvironment.configure(API.AMS_ENVIRONMENT)
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // Retrofit rejects a base URL that does not end in "/", and relative paths such as
        // "settings" are resolved against it.
        return Retrofit.Builder()
            .baseUrl(API.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(api)
    }
}
