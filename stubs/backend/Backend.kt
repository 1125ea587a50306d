/*
 * Stand-in for the app's backend behind https://service.example, which can't be had here.
 * GET /api/v1/admob-config and GET /api/v1/app-version answer {"success": true, "data": …} with the
 * JSON of admob-config.json and app-version.json in its folder, read on each request so that an
 * edit applies at once; POST /app/track keeps each event it receives and prints it.
 */
package com.lanvotor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Backend(val dir: File) {
    val events = CopyOnWriteArrayList<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address that the app's gtr.site setting takes. */
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        for (name in listOf("admob-config", "app-version")) http.createContext("/api/v1/$name") { x ->
            val f = File(dir, "$name.json")
            when {
                x.requestMethod != "GET" -> reply(x, 405, JSONObject().put("success", false))
                !f.isFile -> reply(x, 404, JSONObject().put("success", false).put("message", "$name.json is missing"))
                else -> reply(x, 200, JSONObject().put("success", true).put("data", JSONObject(f.readText())))
            }
        }
        http.createContext("/app/track") { x ->
            if (x.requestMethod != "POST") return@createContext reply(x, 405, JSONObject().put("success", false))
            val e = JSONObject(x.requestBody.reader().readText())
            events += e
            println("track: $e")
            reply(x, 200, JSONObject().put("success", true))
        }
        http.start()
    }

    private fun reply(x: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(code, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }
}
