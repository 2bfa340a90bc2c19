package trackview.viewtrackapponline.reveltrackapp.retrofitApi

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import trackview.viewtrackapponline.reveltrackapp.models.Alert
import trackview.viewtrackapponline.reveltrackapp.models.Device

/**
 * Every call is a form-encoded POST, and each params map is sent as form fields, so its keys must
 * match what the server script reads. Most replies are kept as a raw JsonObject. Only the device
 * and alert lists are mapped to models.
 */
interface DataServiceInterface {
    @FormUrlEncoded
    @POST("loginRequest.php")
    fun loginRequest(@FieldMap params: Map<String, String>): Call<JsonObject>

    @FormUrlEncoded
    @POST("reqLocation.php")
    fun reqLocation(@FieldMap params: Map<String, String>): Call<JsonObject>

    @FormUrlEncoded
    @POST("sendLocation.php")
    fun sendLocation(@FieldMap params: Map<String, String>): Call<JsonObject>

    @FormUrlEncoded
    @POST("motionStatus.php")
    fun motionStatus(@FieldMap params: Map<String, String>): Call<JsonObject>

    @FormUrlEncoded
    @POST("motionDetectReq.php")
    fun motionDetectReq(@FieldMap params: Map<String, String>): Call<JsonObject>

    /**
     * The reply must be a JSON array of Device objects, or Gson parsing fails.
     */
    @FormUrlEncoded
    @POST("getOnlineDevices.php")
    fun getOnlineDevices(@FieldMap params: Map<String, String>) : Call<List<Device>>

    /**
     * The reply must be a JSON array of Alert objects.
     */
    @FormUrlEncoded
    @POST("fetchAlerts.php")
    fun fetchAlerts(@FieldMap params: Map<String, String>) : Call<List<Alert>>

   @FormUrlEncoded
    @POST("deleteAlerts.php")
    fun deleteAlerts(@FieldMap params: Map<String, String>) : Call<JsonObject>

    @FormUrlEncoded
    @POST("updateStatusNew.php")
    fun updateStatus(@FieldMap params: Map<String, String>) : Call<JsonObject>

    @FormUrlEncoded
    @POST("refreshToken.php")
    fun refreshToken(@FieldMap params: Map<String, String>) : Call<JsonObject>

    @FormUrlEncoded
    @POST("logoutReq.php")
    fun logoutReq(@FieldMap params: Map<String, String>) : Call<JsonObject>

    @FormUrlEncoded
    @POST("motionCallback.php")
    fun motionCallback(@FieldMap params: Map<String, String>) : Call<JsonObject>

    @FormUrlEncoded
    @POST("triggerEvent.php")
    fun triggerEvent(@FieldMap params: Map<String, String>) : Call<JsonObject>
}
