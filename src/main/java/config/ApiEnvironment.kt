package config

import app.zaltedor.android.network.API

/**
 * Points API.BASE_URL at the backend named by the "app.base.url" system property (the start
 * runner and the tests set it to the local stand-in, e.g. http://127.0.0.1:<port>/).
 * Without the property the current BASE_URL stays.
 */
object ApiEnvironment {
    const val BASE_URL_PROPERTY = "app.base.url"
    const val MASTER_TOKEN_PROPERTY = "app.master.token"

    @JvmStatic
    fun configure(environment: String) {
        // An environment-specific property such as "app.base.url.test" wins over the plain
        // "app.base.url".
        val url = System.getProperty("$BASE_URL_PROPERTY.$environment") ?: System.getProperty(BASE_URL_PROPERTY)
        if (!url.isNullOrBlank()) API.BASE_URL = if (url.endsWith("/")) url else "$url/"
    }

    /** Master token of this app build, from the "app.master.token" system property. */
    @JvmStatic
    fun masterToken(): String = System.getProperty(MASTER_TOKEN_PROPERTY) ?: ""
}
