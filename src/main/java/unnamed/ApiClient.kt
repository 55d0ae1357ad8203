/*
 * Builds one Retrofit ApiService the first time apiService is read, and every later read gets that
 * same instance. Gson parses the bodies, so models such as LoginResponse are filled from JSON by
 * their field names.
 */
package unnamed

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.socks.proxycometconnector.data.api.ApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The base URL is read once, when the service is first built: the system property
     * "api.base_url", by default the stubs/ account server on loopback. It must end with "/".
     */
    val apiService: ApiService by lazy {
        // Untyped numbers such as ProxyItem.port stay whole (1080, not 1080.0).
        val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        // Retrofit's baseUrl throws IllegalArgumentException when the URL does not end in "/". The
        // error surfaces on the first read of apiService.
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base_url", "http://127.0.0.1:8080/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
