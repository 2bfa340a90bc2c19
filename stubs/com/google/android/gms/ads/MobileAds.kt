// Stand-in for Google Mobile Ads (not served here): a plain ad service that never fills an ad.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context?, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
