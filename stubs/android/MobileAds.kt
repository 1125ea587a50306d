/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
 * serves; it has only the members the app calls. Loads report on the main looper: loaded, or a
 * LoadAdError when the unit id is not of AdMob's form (ca-app-pub-digits/digits). A full-screen
 * ad's show() closes it on the main looper, as if the user had closed it; showing the same ad
 * again reports AdError 1 instead, as the SDK does for a reused ad.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object MobileAds {
    fun initialize(c: Context, done: () -> Unit) = done()
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)
class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
}

internal fun onMain(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }

/** Reports on the main looper whether an ad for this unit id loaded. */
internal fun load(id: String, loaded: () -> Unit, failed: (LoadAdError) -> Unit) = onMain {
    if (id.matches(Regex("ca-app-pub-\\d+/\\d+"))) loaded() else failed(LoadAdError(1, "Invalid ad unit id: $id"))
}

/** What the full-screen formats share. */
open class FullScreenAd {
    protected var callback: FullScreenContentCallback? = null
    private var shown = false
    fun setFullScreenContentCallback(c: FullScreenContentCallback) { callback = c }
    fun show(a: Activity) = present {}
    protected fun present(earned: () -> Unit) = onMain {
        if (shown) callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown."))
        else { shown = true; earned(); callback?.onAdDismissedFullScreenContent() }
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(c: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView(c: Context) : View(c) {
    var size: AdSize? = null
    var unitId: String? = null
    var listener: AdListener? = null
    fun setAdSize(s: AdSize) { size = s }
    fun setAdUnitId(id: String) { unitId = id }
    fun setAdListener(l: AdListener) { listener = l }
    fun loadAd(r: AdRequest) = load(unitId.orEmpty(), { listener?.onAdLoaded() }, { listener?.onAdFailedToLoad(it) })
}
