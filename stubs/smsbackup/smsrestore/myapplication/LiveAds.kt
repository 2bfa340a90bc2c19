// Small replacement of the ad helper library smsbackup.smsrestore.myapplication (not published).
// It keeps the live ad settings of the app in its own preferences file; with no ad-config server
// to ask here, getLiveAds records none, so ad unit ids read back as unset.
package smsbackup.smsrestore.myapplication

import android.content.Context
import android.util.Log

object LiveAds {
    @JvmStatic
    fun getLiveAds(context: Context, packageName: String) {
        Log.d("LiveAds", "no ad-config server for $packageName; ad ids left as stored")
    }
}

object SharedPrefUtils {
    @JvmStatic
    fun getStringData(context: Context, key: String): String? {
        return context.getSharedPreferences("live_ads", Context.MODE_PRIVATE).getString(key, null)
    }
}
