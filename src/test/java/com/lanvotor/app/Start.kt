package com.lanvotor.app

import android.view.ViewGroup
import android.webkit.WebView
import com.lanvotor.backend.Backend
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app the way its host runs it, against the backend stand-in on stubs/backend, and
 * prints what came of it (README: "Start the app"). Not a test: it asserts nothing, and the
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        private lateinit var server: Backend

        /** Before Robolectric creates GtrApp from the manifest, which sends the first events. */
        @BeforeClass @JvmStatic fun up() {
            server = Backend(File("stubs/backend")).also { System.setProperty("gtr.site", it.url) }
        }
    }

    @Test fun run() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        println("page loaded:      " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
        println("banner in box:    " + ((root.getChildAt(1) as ViewGroup).childCount > 0))
        println("update prompt:    " + (ShadowAlertDialog.getLatestAlertDialog()?.let { "opened" } ?: "none"))
        println("backend recorded: " + server.events.joinToString(", ").ifEmpty { "no events" })
    }
}
