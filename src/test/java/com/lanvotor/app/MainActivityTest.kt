/*
 * Drives MainActivity under Robolectric against the shared Backend. Before each test, fresh()
 * waits out Api's calls, resets the static state of Ads and Update by reflection and restores the
 * served files. Tests then write a cached config into the gtr_ads preferences and a served one
 * into the backend's folder, launch, and read or backdate private fields of Ads to reach its time
 * gates. The page's GtrApp interface is called by reflection, and the replies evaluated in the
 * WebView are checked.
 */
package com.lanvotor.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.onesignal.OneSignal
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Every unit is a test unit; the interstitial's 100 s frequency and limit of 2 per session are the
 * numbers interstitialGates steps through.
 */
private const val UNITS = """{"units":{"banner":{"test":true},"rewarded":{"test":true},"app_open":{"test":true},
  "interstitial":{"test":true,"frequency_seconds":100,"max_per_session":2}}}"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object { @BeforeClass @JvmStatic fun up() { backend } }

    private val site get() = backend.url

    /**
     * Ads and Update are objects that outlive an activity: each test starts them afresh, once the
     * backend calls of the one before have ended.
     */
    @Before fun fresh() {
        // Api's private client: waiting until it has no running call keeps a reply meant for the
        // previous test from landing after the reset.
        val api = Api::class.java.getDeclaredField("client").also { it.isAccessible = true }.get(null) as OkHttpClient
        until { api.dispatcher.runningCallsCount() == 0 }
        // The pause and idle let callbacks that finished calls posted to the main looper run
        // before the fields are cleared.
        Thread.sleep(100)
        idle()
        // AtomicBooleans go to false, longs and ints to 0, booleans to false except enabled, which
        // is set true, and inter, reward and openAd to null; any other field keeps its value.
        for (f in Ads::class.java.declaredFields + Update::class.java.getDeclaredField("shown")) {
            f.isAccessible = true
            when {
                f.type == AtomicBoolean::class.java -> (f.get(null) as AtomicBoolean).set(false)
                f.type == java.lang.Long.TYPE -> f.setLong(null, 0)
                f.type == Integer.TYPE -> f.setInt(null, 0)
                f.type == java.lang.Boolean.TYPE -> f.setBoolean(null, f.name == "enabled")
                f.name in setOf("inter", "reward", "openAd") -> f.set(null, null)
            }
        }
        serve("admob-config", backendFile("admob-config"))
        serve("app-version", backendFile("app-version"))
    }

    private fun backendFile(name: String) = File("stubs/backend/$name.json").readText()
    private fun serve(name: String, json: String?) {
        val f = File(backend.dir, "$name.json")
        // A null deletes the file, which makes the backend answer 404.
        if (json == null) f.delete() else f.writeText(json)
    }

    /** Both the cached config that init reads and the one that the backend serves. */
    private fun config(cached: String, served: String? = cached) {
        // commit() writes at once, so the activity's init reads this value.
        RuntimeEnvironment.getApplication().getSharedPreferences("gtr_ads", Context.MODE_PRIVATE).edit().putString("cfg", cached).commit()
        serve("admob-config", served)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The activity's layout is expected to keep the WebView at index 0 and the banner box at index
     * 1.
     */
    private fun root(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun web(a: Activity) = root(a).getChildAt(0) as WebView
    private fun box(a: Activity) = root(a).getChildAt(1) as FrameLayout

    /** Calls the page's "GtrApp" interface. */
    private fun js(a: Activity, name: String, vararg args: String): Any? {
        val o = shadowOf(web(a)).getJavascriptInterface("GtrApp")
        // The method is looked up by name and by the number of args, so only methods whose
        // parameters are all String can be reached.
        val m = o.javaClass.getMethod(name, *Array(args.size) { String::class.java })
        m.isAccessible = true
        return m.invoke(o, *args)
    }

    private fun field(name: String) = Ads::class.java.getDeclaredField(name).also { it.isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    private fun <T> ads(name: String) = field(name).get(null) as T
    /**
     * Setting a timestamp ms in the past makes that much time seem to have passed, without
     * waiting.
     */
    private fun ago(name: String, ms: Long) = field(name).setLong(null, System.currentTimeMillis() - ms)

    @Test fun pageAndLinks() {
        assertEquals("$site/app", shadowOf(web(launch().get())).lastLoadedUrl)
        // A link left by a push tap before launch is loaded instead of /app and is then cleared.
        Nav.pending = "/app?screen=news&id=5"
        val c = launch()
        val a = c.get()
        val w = shadowOf(web(a))
        assertEquals("$site/app?screen=news&id=5", w.lastLoadedUrl)
        assertNull(Nav.pending)
        OneSignal.Notifications.tap(null, JSONObject("""{"screen":"match","id":7}"""))
        idle()
        assertEquals("$site/app?screen=match&id=7", w.lastLoadedUrl)
        // An empty URL without data gives an empty link, so the page stays as it was.
        OneSignal.Notifications.tap("", null)
        idle()
        assertEquals("$site/app?screen=match&id=7", w.lastLoadedUrl)
        assertNull(shadowOf(a).nextStartedActivity)
        // A link to another host goes out as an ACTION_VIEW intent instead.
        @Suppress("DEPRECATION") w.webViewClient.shouldOverrideUrlLoading(web(a), "https://elsewhere.example/x")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://elsewhere.example/x", i.dataString)
        c.destroy()
        assertNull(Nav.open)
    }

    @Test fun bannerAndAppOpens() {
        config(UNITS)
        val c = launch()
        // Launch is expected to add a banner, show one app-open ad and load the next one.
        until { box(c.get()).childCount == 1 && ads<Int>("openCount") == 1 && ads<Any?>("openAd") != null }
        assertTrue(box(c.get()).getChildAt(0) is AdView)
        // Coming back from the background within 30 s shows no second app-open ad.
        c.pause().stop().restart().resume() // back within 30 s
        assertEquals(1, ads<Int>("openCount"))
        c.pause().stop()
        assertTrue(ads<Long>("bgAt") > 0)
        // With bgAt 31 s ago, the return counts as a new visit and the count goes from 1 to 2.
        ago("bgAt", 31_000)
        c.restart()
        assertEquals(2, ads<Int>("openCount"))
    }

    @Test fun interstitialGates() {
        config(UNITS)
        val a = launch().get()
        until { ads<Any?>("inter") != null && ads<Int>("openCount") == 1 }
        fun show(): Int { js(a, "showInterstitial"); until { ads<Any?>("inter") != null }; return ads("interCount") }
        // lastOpenAt 61 s ago clears the app-open gate, so this 0 comes from t0 alone.
        ago("lastOpenAt", 61_000)
        assertEquals(0, show()) // first 45 s
        // t0 50 s ago passes the 45 s gate, while an app-open 30 s ago still blocks.
        ago("t0", 50_000)
        ago("lastOpenAt", 30_000)
        assertEquals(0, show()) // an app-open within 60 s
        ago("lastOpenAt", 61_000)
        assertEquals(1, show())
        assertEquals(1, show()) // frequency cap
        ago("lastInter", 101_000)
        assertEquals(2, show())
        // The third show passes the frequency gate, but max_per_session is 2.
        ago("lastInter", 101_000)
        assertEquals(2, show()) // max per session
    }

    @Test fun rewardedTellsThePage() {
        config(UNITS)
        val a = launch().get()
        until { ads<Any?>("reward") != null }
        val shown = ads<Any>("reward")
        js(a, "showRewarded")
        idle()
        assertEquals("window.onRewarded(true)", shadowOf(web(a)).lastEvaluatedJavascript)
        // an ad that fails to show still answers the page
        until { ads<Any?>("reward").let { it != null && it !== shown } }
        // The stub fails a second show of the same ad, and the page must still get false.
        field("reward").set(null, shown)
        js(a, "showRewarded")
        idle()
        assertEquals("window.onRewarded(false)", shadowOf(web(a)).lastEvaluatedJavascript)
    }

    @Test fun adConfigRules() {
        // an inactive unit loads nothing
        config(UNITS.replace("\"rewarded\":{", "\"rewarded\":{\"active\":false,"))
        var a = launch().get()
        js(a, "showRewarded")
        assertEquals("window.onRewarded(false)", shadowOf(web(a)).lastEvaluatedJavascript)
        // the served reply is cached and applied
        fresh()
        // UNITS is cached but the server returns empty units: the reply replaces the cache, and
        // banner then has no unit.
        config(UNITS, """{"units":{}}""")
        a = launch().get()
        val prefs = a.getSharedPreferences("gtr_ads", Context.MODE_PRIVATE)
        until { prefs.getString("cfg", null) == """{"units":{}}""" }
        assertNull(Ads.unit("banner"))
        // the master switch off: nothing starts
        fresh()
        // With enabled false in the cache, no banner is placed and started stays false.
        config("""{"enabled":false}""")
        a = launch().get()
        assertEquals(0, box(a).childCount)
        assertFalse(ads<AtomicBoolean>("started").get())
        // corrupt cache and no reply: the defaults
        fresh()
        // With a corrupt cache and a 404, the built-in defaults apply, banner included.
        config("{corrupt", null)
        a = launch().get()
        until { box(a).childCount == 1 }
        assertEquals("ca-app-pub-0000000000000000/BANNER_UNIT_ID", Ads.unit("banner"))
    }

    @Test fun updatePrompt() {
        val latest = { ShadowAlertDialog.getLatestAlertDialog() }
        // Neither another app id nor version_code 9 is expected to prompt.
        for (v in listOf("""{"app_id":"other.app","version_code":10}""", """{"app_id":"com.lanvotor.app","version_code":9}""")) {
            serve("app-version", v)
            launch()
            Thread.sleep(500)
            idle()
            assertNull(latest())
        }
        serve("app-version", """{"app_id":"com.lanvotor.app","version_code":10,"url":"https://service.example/get"}""")
        val a = launch().get()
        until { latest() != null }
        val d = latest()
        // Without force, the dialog can be dismissed and its negative button shows.
        assertTrue(shadowOf(d).isCancelable)
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://service.example/get", shadowOf(a).nextStartedActivity.dataString)
        fresh()
        serve("app-version", """{"app_id":"com.lanvotor.app","version_code":10,"force":true}""")
        launch()
        until { latest() !== d }
        assertFalse(shadowOf(latest()).isCancelable)
        assertEquals(View.GONE, latest().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test fun sessionThroughThePage() {
        val a = launch().get()
        val prefs = a.getSharedPreferences("gtr", Context.MODE_PRIVATE)
        val did = prefs.getString("did", null)
        // saveSession stores the token and user id; the next opened event is expected to carry
        // user_id 42.
        js(a, "saveSession", "tok1", "42")
        assertEquals("tok1", js(a, "token"))
        Track.opened(a)
        until { events(did).any { it.optInt("user_id") == 42 } }
        // clearSession drops the token but keeps the uid and the device id in prefs.
        js(a, "clearSession")
        assertNull(js(a, "token"))
        assertEquals("42", prefs.getString("uid", null))
        assertEquals(did, prefs.getString("did", null))
    }
}
