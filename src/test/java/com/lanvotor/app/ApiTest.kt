/*
 * Checks Api.call and Api.errorOf against a MockWebServer that the gtr.site system property points
 * at. One test makes a GET with a token, a POST without one whose reply is not JSON, and a GET
 * after the server has shut down. It checks both the JSON that Api returns and the requests the
 * server saw. The other test feeds errorOf three message shapes.
 */
package com.lanvotor.app

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ApiTest {
    @Test fun callSendsTokenBodyAndStatus() = runBlocking {
        val seen = ArrayList<RecordedRequest>()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only calls that reach /api/v1/probe are kept, so the "/probe" passed to Api.call
                // is expected to gain that prefix.
                if (request.path!!.startsWith("/api/v1/probe")) seen += request
                // GET gets 201 with JSON and POST gets a body that won't parse, so the POST shows
                // that Api keeps only _status in that case.
                return if (request.method == "GET") MockResponse().setResponseCode(201).setBody("""{"success":true}""")
                else MockResponse().setBody("not json")
            }
        }
        val old = System.getProperty("gtr.site")
        // The old value is put back in finally; removeSuffix drops the slash that url("") ends
        // with.
        System.setProperty("gtr.site", s.url("").toString().removeSuffix("/"))
        try {
            val g = Api.call("GET", "/probe", "tk")
            assertEquals(201, g.getInt("_status"))
            assertEquals(true, g.getBoolean("success"))
            val p = Api.call("POST", "/probe", null)
            assertEquals("""{"_status":200}""", p.toString())
            assertEquals(listOf("GET", "POST"), seen.map { it.method })
            assertEquals("Bearer tk", seen[0].getHeader("Authorization"))
            assertNull(seen[1].getHeader("Authorization"))
            assertEquals("{}", seen[1].body.readUtf8())
            // With the server gone the GET can't connect, which Api is expected to report as
            // _status 0.
            s.shutdown()
            val n = Api.call("GET", "/probe", null)
            assertEquals(0, n.getInt("_status"))
            assertFalse(n.getBoolean("success"))
            assertEquals("Network error. Try again.", Api.errorOf(n))
        } finally {
            if (old == null) System.clearProperty("gtr.site") else System.setProperty("gtr.site", old)
        }
    }

    @Test fun errorOfFlattensMessages() {
        assertEquals("first", Api.errorOf(JSONObject("""{"message":{"error":["first","second"]},"_status":422}""")))
        assertEquals("plain", Api.errorOf(JSONObject("""{"message":"plain","_status":400}""")))
        assertEquals("Something went wrong.", Api.errorOf(JSONObject("""{"message":{"error":[]},"_status":500}""")))
    }
}
