package com.lanvotor.app

import android.content.Context
import com.onesignal.OneSignal
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * App-install + active-device tracking, plus a stable per-install device id.
 *
 *  • install — sent ONCE, on the first launch (event_type=install).
 *  • active_ping — sent on EVERY launch (event_type=active_ping).
 */
object Track {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Stable per-install device id (generated once, persisted). */
    private fun deviceId(c: Context): String {
        val p = c.getSharedPreferences("gtr", Context.MODE_PRIVATE)
        // The first call stores a 32-character hex id (a UUID without hyphens); later calls return
        // that stored value.
        return p.getString("did", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            p.edit().putString("did", it).apply()
        }
    }

    /** Fire-and-forget POST; network failures are ignored. */
    private fun send(c: Context, event: String) {
        // "uid" is not written in this file. A missing or non-numeric value just omits user_id.
        val uid = c.getSharedPreferences("gtr", Context.MODE_PRIVATE)
            .getString("uid", null)?.toIntOrNull()
        val body = JSONObject()
            .put("event_type", event)
            .put("platform", "android")
            .put("device_id", deviceId(c))
        if (uid != null) body.put("user_id", uid)
        val url = site("https://service.example/api/v1").removeSuffix("/api/v1") + "/app/track"
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // One attempt; a failed call is silently dropped.
        try { client.newCall(req).execute().close() } catch (e: Exception) { /* swallow */ }
    }

    /** Record an app open — an active ping every launch PLUS, on this device's very
     *  first launch only, an install event. Tags the OneSignal user with this device_id. */
    fun opened(c: Context) {
        // The application context lets the coroutine outlive any Activity passed in.
        val app = c.applicationContext
        // Tag this OneSignal user with our device_id.
        try { OneSignal.User.addTag("did", deviceId(app)) } catch (e: Exception) {}

        // send blocks on execute, so both requests run off the main thread, in order.
        CoroutineScope(Dispatchers.IO).launch {
            val p = app.getSharedPreferences("gtr", Context.MODE_PRIVATE)
            if (!p.getBoolean("installed_sent", false)) {
                send(app, "install")
                // send never throws, so the flag is set even when the install request failed. That
                // event is not sent again.
                p.edit().putBoolean("installed_sent", true).apply()
            }
            // On first launch install always precedes active_ping.
            send(app, "active_ping")
        }
    }
}
