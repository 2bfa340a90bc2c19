// Stand-in for Google Mobile Ads (not served here): a plain ad service that never fills an ad.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
