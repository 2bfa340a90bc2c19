package trackview.viewtrackapponline.reveltrackapp.retrofitApi

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit is built on first access and reused after that.
 */
object RetrofitInstance {

    private var retrofit: Retrofit? = null
    /**
     * Retrofit requires a trailing slash here. Paths such as loginRequest.php are appended to it.
     * The system property reveltrack.base_url points it at another server, such as a local one.
     */
    private val BASE_URL = System.getProperty("reveltrack.base_url") ?: "https://www.api-host.example/trackview/trackview/"

    val retrofitInstance: Retrofit?
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit
        }
}
