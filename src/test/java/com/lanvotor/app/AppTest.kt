package com.lanvotor.app

import android.content.Context
import android.os.Looper
import com.lanvotor.backend.Backend
import com.onesignal.OneSignal
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in on a copy of the shipped files, started before any app is created. */
val backend: Backend by lazy {
    val dir = Files.createTempDirectory("backend").toFile()
    // Working on a copy lets tests rewrite or delete the served files without touching the shipped
    // ones.
    File("stubs/backend").listFiles { f -> f.name.endsWith(".json") }!!.forEach { it.copyTo(File(dir, it.name)) }
    Backend(dir).also { System.setProperty("gtr.site", it.url) }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; fails after 10 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun events(did: String?) = backend.events.filter { it.optString("device_id") == did }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Reading backend here is what starts it and sets gtr.site before Robolectric builds the
     * application.
     */
    companion object { @BeforeClass @JvmStatic fun up() { backend } }

    private val app = RuntimeEnvironment.getApplication()

    @Test fun startSendsInstallOnceThenActivePings() {
        assertTrue(app is GtrApp)
        val prefs = app.getSharedPreferences("gtr", Context.MODE_PRIVATE)
        val did = prefs.getString("did", null)!!
        assertTrue(did.matches(Regex("[0-9a-f]{32}")))
        assertEquals(did, OneSignal.User.tags["did"])
        until { events(did).size == 2 }
        // A stored uid alone is expected not to give events a user_id, as the check below asserts.
        prefs.edit().putString("uid", "abc").commit()
        Track.opened(app) // a later launch
        until { events(did).size == 3 }
        assertEquals(listOf("install", "active_ping", "active_ping"), events(did).map { it.getString("event_type") })
        assertTrue(events(did).all { it.getString("platform") == "android" && !it.has("user_id") })
    }

    @Test fun pushTapBuildsTheLink() {
        val taps = listOf(
            Triple("https://x.example/a", """{"url":"/u","link":"/l"}""", "https://x.example/a"),
            Triple(null, """{"url":"/u","link":"/l"}""", "/u"),
            Triple("", """{"link":"/l","screen":"news"}""", "/l"),
            Triple(null, """{"screen":"news","id":42}""", "/app?screen=news&id=42"),
            Triple(null, """{"screen":"news","id":"4a"}""", "/app?screen=news"),
            Triple(null, """{"screen":"home","id":1}""", ""),
            Triple(null, """{"screen":"News1"}""", ""),
        )
        // The cases show the order: a non-empty launch URL wins and an empty one counts as none;
        // then data's url, then link; else /app with the screen and a numeric id, where a
        // non-numeric id is dropped; "home" and "News1" give an empty link.
        for ((launchUrl, data, link) in taps) {
            OneSignal.Notifications.tap(launchUrl, JSONObject(data))
            idle()
            assertEquals(link, Nav.pending)
        }
        val opened = ArrayList<String>()
        // While Nav.open is set, a tap goes straight to it, and pending is left empty rather than
        // null.
        Nav.open = { opened += it }
        OneSignal.Notifications.tap("/a", null)
        idle()
        Nav.open = null
        assertEquals(listOf("/a"), opened)
        assertEquals("", Nav.pending)
        // Nav is an object, so pending is cleared for the tests that follow.
        Nav.pending = null
    }
}
