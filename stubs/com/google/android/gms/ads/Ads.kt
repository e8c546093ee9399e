// Stand-in for Google Mobile Ads (the old interstitial API) with no ad inventory: every load ends,
// on the main looper, in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object MobileAds {
    @JvmStatic fun initialize(context: Context) {
        Log.i("MobileAds", "initialized, no ad inventory")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
    open fun onAdOpened() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    /**
     * Fixed at false, whereas the library's flag turns true after a successful load.
     */
    val isLoaded = false
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun show() {
        Log.w("InterstitialAd", "$adUnitId: the interstitial has not loaded")
    }
}
