/* Stand-in for the Google Mobile Ads rewarded format; see MobileAds.kt. show() grants the reward, then closes. */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.load

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd : FullScreenAd() {
    fun show(a: Activity, earned: () -> Unit) = present(earned)

    companion object {
        fun load(c: Context, id: String, r: AdRequest, cb: RewardedAdLoadCallback) =
            load(id, { cb.onAdLoaded(RewardedAd()) }, cb::onAdFailedToLoad)
    }
}
