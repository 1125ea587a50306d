/* Stand-in for the Google Mobile Ads interstitial format; see MobileAds.kt. */
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.load

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd : FullScreenAd() {
    companion object {
        /**
         * Ignores c and r, which the SDK uses to request an ad.
         */
        fun load(c: Context, id: String, r: AdRequest, cb: InterstitialAdLoadCallback) =
            load(id, { cb.onAdLoaded(InterstitialAd()) }, cb::onAdFailedToLoad)
    }
}
