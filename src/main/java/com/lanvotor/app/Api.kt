package com.lanvotor.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Points a URL on https://service.example at the backend that the JVM property gtr.site names,
 * read on each call, so that a run or a test can start its server first.
 */
internal fun site(url: String) =
    url.replaceFirst("https://service.example", System.getProperty("gtr.site", "https://service.example"))

/** Responses carry success/message/data; message may be a string or {error:[]}. Every result gets `_status` (0 = network failure). */
object Api {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()

    suspend fun call(
        method: String, path: String,
        token: String?, body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url(site("https://service.example/api/v1$path"))
            .header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
        // Any method other than "POST" is sent as GET; a POST with a null body sends "{}".
        if (method == "POST") b.post((body?.toString() ?: "{}").toRequestBody(JSON))
        else b.get()
        try {
            client.newCall(b.build()).execute().use { r ->
                val j = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
                j.put("_status", r.code)
                j
            }
        } catch (e: IOException) {
            // Only IOException is mapped here. `_status` 0 with success false is what errorOf
            // reports as a network error.
            JSONObject().put("_status", 0).put("success", false)
        }
    }

    /** Flatten error messages: {"error":[...]} or a plain string. */
    fun errorOf(j: JSONObject): String {
        val m = j.opt("message")
        if (m is JSONObject) {
            // The first entry of the error array wins. An empty array falls through to the string
            // check and then to the generic text.
            m.optJSONArray("error")?.let { if (it.length() > 0) return it.optString(0) }
        }
        if (m is String && m.isNotBlank()) return m
        return if (j.optInt("_status") == 0) "Network error. Try again." else "Something went wrong."
    }
}
