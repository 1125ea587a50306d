/*
 * Shows the web app in a WebView above a box for ad banners, and sends every navigation through go
 * so that links on the site load inside the app. On creation it uses any link waiting in
 * Nav.pending, and otherwise loads the app URL. It then registers itself as Nav.open, so later
 * notification taps navigate at once; onDestroy clears that hook. The Bridge lets the page trigger
 * ads and store or clear the session token.
 */
package com.lanvotor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams

private const val APP_URL = "https://service.example/app"
private const val SITE = "https://service.example"

private const val BG = "#06080D"

/** The web app in a WebView above the banner box; links on SITE stay in it, others go to the browser. */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val bg = Color.parseColor(BG)
        web = WebView(this).apply {
            setBackgroundColor(bg)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Every page navigation is cancelled here and passed to go, which reloads the URL in
            // the WebView when it is on the site.
            webViewClient = object : WebViewClient() {
                @Deprecated("Also reached through the WebResourceRequest form")
                override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean { go(url); return true }
            }
            addJavascriptInterface(Bridge(), "GtrApp")
        }
        val box = FrameLayout(this).apply { setBackgroundColor(bg) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the WebView all the height the banner box leaves free.
            addView(web, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        })
        val link = Nav.pending
        Nav.pending = null
        // A waiting link is used only once. If go rejects it (blank, or off the site and sent to
        // the browser), the app URL loads instead.
        if (link == null || !go(link)) web.loadUrl(site(APP_URL))
        // This is registered after the first load, so a tap that arrives earlier stays in
        // Nav.pending.
        Nav.open = { go(it) }
        Ads.init(this, box)
    }

    /** Loads a link on SITE, or a path resolved against it, and returns true; opens any other in the browser. */
    private fun go(link: String): Boolean {
        if (link.isBlank()) return false
        val site = site(SITE)
        val url = if (link.startsWith("/")) site + link else link
        if (url == site || url.startsWith("$site/")) { web.loadUrl(url); return true }
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
        return false
    }

    override fun onStart() { super.onStart(); Ads.onForeground(this) }
    override fun onResume() { super.onResume(); Update.check(this) }
    override fun onStop() { Ads.onBackground(); super.onStop() }
    override fun onDestroy() { Nav.open = null; super.onDestroy() }

    /** The page's way to ads and the session; its methods are called off the UI thread. */
    private inner class Bridge {
        private val a = this@MainActivity

        @JavascriptInterface fun showInterstitial() = runOnUiThread { Ads.showInterstitial(a) }
        @JavascriptInterface fun showRewarded() = runOnUiThread {
            Ads.showRewarded(a, { rewarded(true) }, { rewarded(false) })
        }
        @JavascriptInterface fun saveSession(token: String, uid: String) {
            Session.save(a, token)
            getSharedPreferences("gtr", Context.MODE_PRIVATE).edit().putString("uid", uid).apply()
        }
        @JavascriptInterface fun clearSession() = Session.clear(a)
        @JavascriptInterface fun token() = Session.token(a)

        /**
         * Passes the rewarded-ad outcome to the page's window.onRewarded.
         */
        private fun rewarded(ok: Boolean) = web.evaluateJavascript("window.onRewarded($ok)", null)
    }
}
