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
     */
    private const val BASE_URL = "https://www.api-host.example/trackview/trackview/"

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
