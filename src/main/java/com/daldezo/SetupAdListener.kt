package com.daldezo

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

/**
 * Plays the film around the interstitial: a loaded ad is shown to a user waiting to play, and playback
 * starts once the ad closes or fails to load. A closed ad loads the next one.
 */
class SetupAdListener(private val activity: DetailsActivity) : AdListener() {

    /**
     * Every callback checks canPlay, so an ad that loads or fails before the user asks to play
     * neither shows nor starts playback.
     */
    override fun onAdLoaded() {
        if (activity.canPlay) {
            activity.mInterstitialAd.show()
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        if (activity.canPlay) {
            activity.playVideo()
        }
    }

    override fun onAdClosed() {
        if (activity.canPlay) {
            activity.playVideo()
        }
        // The next ad is loaded whether or not playback started, so a later play has one ready.
        activity.mInterstitialAd.loadAd(AdRequest.Builder().build())
    }
}
