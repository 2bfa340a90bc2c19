package trackview.viewtrackapponline.reveltrackapp.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these from the server's JSON keys; "date_time" lands in time.
 */
data class Alert (
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("dev_name") val devName: String,
    @SerializedName("title") val title: String,
    @SerializedName("date_time") val time: String
)
