package trackview.viewtrackapponline.reveltrackapp.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils
import java.util.TimeZone

/**
 * Fired by the alarm that BaseActivity.startReceiver sets: stamps this device online on the server.
 */
class UpdateStamp : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val map = HashMap<String, String>()
        map["user_id"] = SharedPreferenceUtils.getStringData(context, "user_id").toString()
        map["dev_id"] = SharedPreferenceUtils.getStringData(context, "dev_id").toString()
        map["time_zone"] = TimeZone.getDefault().id
        map["status"] = "1"
        RetrofitInstance.retrofitInstance!!.create(DataServiceInterface::class.java)
            .updateStatus(map).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    Log.d("test", response.body().toString())
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }
}
