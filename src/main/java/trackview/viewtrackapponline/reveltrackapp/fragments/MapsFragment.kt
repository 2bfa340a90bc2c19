package trackview.viewtrackapponline.reveltrackapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Location of the device passed in arguments (dev_id, dev_name, token), as the server last
 * received it, shown as latitude and longitude.
 */
class MapsFragment : BaseFragment() {
    lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_maps, container, false)
        root.findViewById<TextView>(R.id.device_name).text = arguments?.getString("dev_name", "")
        reqLocation(arguments?.getString("dev_id", "") ?: "", arguments?.getString("token", "") ?: "")
        return root
    }

    private fun reqLocation(devId: String, token: String) {
        showProgress()
        val map = HashMap<String, String>()
        map["user_id"] = SharedPreferenceUtils.getStringData(requireContext(), "user_id").toString()
        map["dev_id"] = SharedPreferenceUtils.getStringData(requireContext(), "dev_id").toString()
        map["receiver_id"] = devId
        map["receiver_token"] = token
        RetrofitInstance.retrofitInstance!!.create(DataServiceInterface::class.java)
            .reqLocation(map).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    dismissProgress()
                    if (response.isSuccessful && response.body() != null) {
                        val json = JSONObject(response.body().toString())
                        root.findViewById<TextView>(R.id.location).text =
                            if (json.optBoolean("error")) json.optString("message")
                            else "Latitude: ${json.optString("latitude")}\nLongitude: ${json.optString("longitude")}"
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    dismissProgress()
                    showToastShort(getString(R.string.failed_req))
                }
            })
    }
}
