// Stand-in for Google Mobile Ads: no ad network, so every load fails with no fill
// and nothing is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(@Suppress("UNUSED_PARAMETER") request: AdRequest) {
        // 3 is the "no fill" error code.
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(3) }
    }

    fun show() {
        // No ad is ever loaded, so there is nothing to show.
    }
}
