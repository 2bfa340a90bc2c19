// Stand-in for Google Mobile Ads (not served here): a plain ad service that never fills an ad.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
