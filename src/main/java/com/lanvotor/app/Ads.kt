package com.lanvotor.app

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AdMob handling. Ad-unit IDs, active/test flags, frequency caps and the master
 * switch are read from a local cache at startup and then refreshed from the
 * backend (path /admob-config).
 *
 *  - banner: adaptive, load failures are logged;
 *  - interstitials: never when another ad is already on screen;
 *  - app_open: at a cold start + every foregrounding after >30s.
 * App-Open and interstitials are rate-limited by the per-unit frequency cap and
 * max_per_session; banner and rewarded are not capped.
 */
object Ads {
  private const val TAG = "GtrAds"
  private const val PUBLISHER_ID = "ca-app-pub-0000000000000000"
  private val DEFAULTS = mapOf(
    "banner"       to "$PUBLISHER_ID/BANNER_UNIT_ID",
    "interstitial" to "$PUBLISHER_ID/INTERSTITIAL_UNIT_ID",
    "rewarded"     to "$PUBLISHER_ID/REWARDED_UNIT_ID",
    "app_open"     to "$PUBLISHER_ID/APP_OPEN_UNIT_ID"
  )
  private val TESTS = mapOf( // Google's public sample units
    "banner"       to "ca-app-pub-3940256099942544/9214589741",
    "interstitial" to "ca-app-pub-3940256099942544/1033173712",
    "rewarded"     to "ca-app-pub-3940256099942544/5224354917",
    "app_open"     to "ca-app-pub-3940256099942544/9257395921"
  )

  private class AdUnit(val id: String, val active: Boolean, val test: Boolean, val freq: Int, val max: Int)

  private val units = HashMap<String, AdUnit>()
  private var enabled = true

  private var inter: InterstitialAd? = null
  private var reward: RewardedAd? = null
  private var openAd: AppOpenAd? = null
  private var t0 = 0L
  private var lastOpenAt = 0L
  private var openShown = false
  private var interCount = 0
  private var openCount = 0
  private var lastInter = 0L
  private var bgAt = 0L // timestamp of going to background, 0 when none is pending
  @Volatile private var adShowing = false
  private var rewardFail: (() -> Unit)? = null // the onFail of the rewarded ad being shown
  private val started = AtomicBoolean(false)

  /**
   * Returns null when the key is absent, the master switch is off, the unit is inactive or the id
   * is blank. A missing "id" is read as "", which disables the unit.
   */
  internal fun unit(k: String): String? {
    val u = units[k] ?: return null
    if (!enabled || !u.active) return null
    return (if (u.test) TESTS[k] else u.id)?.takeIf { it.isNotBlank() }
  }

  private fun readCache(c: Context): JSONObject? {
    val s = c.getSharedPreferences("gtr_ads", Context.MODE_PRIVATE).getString("cfg", null)
    // Corrupt cached JSON counts as no cache, so defaults apply.
    return if (s != null) try { JSONObject(s) } catch (_: Exception) { null } else null
  }

  /**
   * Without a "units" object at all, every format gets its DEFAULTS id. When "units" exists but a
   * key is missing, that format is removed, so unit() returns null and it never loads.
   */
  private fun applyConfig(d: JSONObject?) {
    enabled = d?.optBoolean("enabled", true) ?: true
    val us = d?.optJSONObject("units")
    for (k in TESTS.keys) {
      val uo = us?.optJSONObject(k)
      // without any config, interstitial gets a default 180 s frequency cap;
      // other formats default to 0 (no cap)
      if (uo != null) units[k] = AdUnit(
        uo.optString("id"), uo.optBoolean("active", true), uo.optBoolean("test", false),
        uo.optInt("frequency_seconds", 0), uo.optInt("max_per_session", 0)
      ) else if (us == null) units[k] = AdUnit(DEFAULTS[k]!!, true, false,
        if (k == "interstitial") 180 else 0, 0) else units.remove(k)
    }
  }

  // Fetches the live config, caches it and applies it.
  internal suspend fun refreshConfig(a: Activity) {
    try {
      val r = Api.call("GET", "/admob-config", null)
      val d = r.optJSONObject("data")
      // On failure or missing data, the current config stays in effect.
      if (r.optBoolean("success") && d != null) {
        a.getSharedPreferences("gtr_ads", Context.MODE_PRIVATE).edit()
          .putString("cfg", d.toString()).apply()
        applyConfig(d)
        // already-loaded ads keep their IDs until their next load
      }
    } catch (e: Exception) { Log.w(TAG, "config refresh failed: ${e.message}") }
  }

  fun init(a: Activity, box: FrameLayout) {
    t0 = System.currentTimeMillis()
    applyConfig(readCache(a)) // cached config first, refresh in background
    if (enabled) {
      // Consent (User Messaging Platform): ads only start once consent allows it.
      val ci = UserMessagingPlatform.getConsentInformation(a)
      // Starting here avoids waiting for the consent round trip when earlier consent already
      // allows ads.
      if (ci.canRequestAds()) start(a, box)
      val req = ConsentRequestParameters.Builder().build()
      ci.requestConsentInfoUpdate(a, req, {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(a) {
          if (ci.canRequestAds()) start(a, box)
        }
      }, { e ->
        Log.w(TAG, "consent update failed: ${e.message}")
        if (ci.canRequestAds()) start(a, box)
      })
    }
    // Runs even when ads are disabled, so a changed master switch is cached for init's check on
    // the next launch.
    CoroutineScope(Dispatchers.Main).launch { refreshConfig(a) }
  }

  private fun start(a: Activity, box: FrameLayout) {
    // start can be reached twice (immediately from cached consent, then from the consent
    // callback); only the first call runs.
    if (!started.compareAndSet(false, true)) return
    CoroutineScope(Dispatchers.IO).launch {
      MobileAds.initialize(a) {
        // The initialize callback arrives from a call made on the IO dispatcher; view work has to
        // go back to the UI thread.
        a.runOnUiThread {
          Log.d(TAG, "SDK started in ${System.currentTimeMillis() - t0}ms")
          // banner — adaptive, sized to the screen width
          unit("banner")?.let { id ->
            val v = AdView(a)
            val dm = a.resources.displayMetrics
            // Adaptive sizing takes dp, e.g. 1080 px at density 2.75 gives 392 dp.
            val w = (dm.widthPixels / dm.density).toInt()
            v.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(a, w))
            v.setAdUnitId(id)
            v.setAdListener(object : AdListener() {
              override fun onAdLoaded() { Log.d(TAG, "banner loaded") }
              override fun onAdFailedToLoad(e: LoadAdError) {
                Log.w(TAG, "banner failed: ${e.code} ${e.message}")
              }
            })
            box.addView(v)
            v.loadAd(AdRequest.Builder().build())
          }
          loadOpen(a, true)
          loadInter(a)
          loadReward(a)
        }
      }
    }
  }

  // ---------- App Open ----------
  // shows the loaded ad without checks; frequency gates are checked by the callers
  internal fun showOpen(a: Activity) {
    val ao = openAd ?: return
    // Cleared before showing so the same ad cannot be shown twice; the dismiss/fail callback loads
    // the next one.
    openAd = null
    ao.setFullScreenContentCallback(object : FullScreenContentCallback() {
      // Clearing bgAt keeps the return from the ad from counting as a return from background.
      override fun onAdDismissedFullScreenContent() { adShowing = false; bgAt = 0; loadOpen(a, false) }
      override fun onAdFailedToShowFullScreenContent(e: AdError) { adShowing = false; loadOpen(a, false) }
    })
    adShowing = true
    // Counted before show(), so a failed show still uses up the cap and the frequency window.
    openCount++; lastOpenAt = System.currentTimeMillis()
    ao.show(a)
  }

  internal fun loadOpen(a: Activity, cold: Boolean) {
    val id = unit("app_open") ?: return
    AppOpenAd.load(a, id, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
      override fun onAdLoaded(ad: AppOpenAd) {
        // A cold-start ad arriving after 6 s is kept in openAd for the next return instead of
        // interrupting the user. For example, one loaded at 7000 ms is kept, not shown.
        val late = System.currentTimeMillis() - t0 > 6000
        Log.d(TAG, "app_open loaded, cold=$cold late=$late")
        openAd = ad
        // openShown is never cleared, so the cold-start show happens at most once while this
        // object lives.
        if (cold && !openShown && !late && !a.isFinishing) { openShown = true; showOpen(a) }
      }
      override fun onAdFailedToLoad(e: LoadAdError) {
        Log.w(TAG, "app_open failed: ${e.code} ${e.message}")
      }
    })
  }

  // away >30s -> show an App-Open on return
  fun onBackground() { if (!adShowing) bgAt = System.currentTimeMillis() }
  fun onForeground(a: Activity) {
    // Before start() there is no consent or ads are disabled.
    if (!started.get() || adShowing) return
    if (bgAt == 0L) return
    val now = System.currentTimeMillis(); val away = now - bgAt
    // Cleared before the gates so each background period is judged once.
    bgAt = 0
    if (away < 30_000) return // too short to count as a return
    val u = units["app_open"] ?: return
    if (!(enabled && u.active)) return
    if (u.max > 0 && openCount >= u.max) return
    // For example, freq 120 gives a 120000 ms window. The Long factor keeps large values from
    // overflowing Int.
    if (u.freq > 0 && now - lastOpenAt < u.freq * 1000L) return
    // A load started here uses cold=false, so the ad is only stored for a later return.
    if (openAd != null) showOpen(a) else loadOpen(a, false)
  }

  // ---------- Interstitial ----------
  internal fun loadInter(a: Activity) {
    val id = unit("interstitial") ?: return
    InterstitialAd.load(a, id, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
      override fun onAdLoaded(ad: InterstitialAd) {
        Log.d(TAG, "interstitial loaded")
        inter = ad
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
          override fun onAdDismissedFullScreenContent() { adShowing = false; bgAt = 0; inter = null; loadInter(a) }
          override fun onAdFailedToShowFullScreenContent(e: AdError) { adShowing = false; inter = null; loadInter(a) }
        })
      }
      override fun onAdFailedToLoad(e: LoadAdError) {
        Log.w(TAG, "interstitial failed: ${e.code} ${e.message}"); inter = null
      }
    })
  }

  internal fun loadReward(a: Activity) {
    val id = unit("rewarded") ?: return
    RewardedAd.load(a, id, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
      override fun onAdLoaded(ad: RewardedAd) {
        Log.d(TAG, "rewarded loaded")
        reward = ad
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
          override fun onAdDismissedFullScreenContent() { adShowing = false; bgAt = 0; reward = null; loadReward(a) }
          override fun onAdFailedToShowFullScreenContent(e: AdError) { adShowing = false; reward = null; rewardFail?.invoke(); loadReward(a) }
        })
      }
      override fun onAdFailedToLoad(e: LoadAdError) {
        Log.w(TAG, "rewarded failed: ${e.code} ${e.message}"); reward = null
      }
    })
  }

  fun showInterstitial(a: Activity) {
    val u = units["interstitial"] ?: return
    if (adShowing) return // never stack fullscreen ads
    val now = System.currentTimeMillis()
    if (now - t0 < 45_000) return             // no ad in the first 45 s of a session
    if (lastOpenAt > 0 && now - lastOpenAt < 60_000) return // hold off if an App-Open just showed
    if (u.freq > 0 && now - lastInter < u.freq * 1000L) return
    if (u.max > 0 && interCount >= u.max) return
    // With no interstitial loaded, nothing is counted and no load is started here.
    val iv = inter ?: return
    // Counted before show(), as with App-Open.
    lastInter = now; interCount++
    adShowing = true
    iv.show(a)
  }

  fun showRewarded(a: Activity, onReward: () -> Unit, onFail: () -> Unit) {
    val r = reward
    // onFail runs synchronously here, before any ad is shown.
    if (r == null || adShowing) {
      Log.w(TAG, "rewarded not ready")
      onFail()
      return
    }
    adShowing = true
    rewardFail = onFail // runs if the ad fails to show
    r.show(a) { onReward() } // called when the user earns the reward
  }
}
