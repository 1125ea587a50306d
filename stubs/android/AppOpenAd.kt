/* Stand-in for the Google Mobile Ads app-open format; see MobileAds.kt. */
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.load

class AppOpenAd : FullScreenAd() {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        /**
         * Ignores c and r, unlike the SDK, which requests an ad.
         */
        fun load(c: Context, id: String, r: AdRequest, cb: AppOpenAdLoadCallback) =
            load(id, { cb.onAdLoaded(AppOpenAd()) }, cb::onAdFailedToLoad)
    }
}
