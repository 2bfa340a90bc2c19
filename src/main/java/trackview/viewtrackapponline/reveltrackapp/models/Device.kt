package trackview.viewtrackapponline.reveltrackapp.models

import com.google.gson.annotations.SerializedName

/**
 * Gson maps server keys onto these, e.g. "dev_id" to deviceId.
 */
data class Device (
    @SerializedName("dev_id") val deviceId: String,
    @SerializedName("name") val devName: String,
    @SerializedName("token") val token: String,
    @SerializedName("status") val status: String
)
