package com.lanvotor.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

class GtrApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // OneSignal push notifications.
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")

        // Record an app open (install + active-device tracking, see Track.kt).
        Track.opened(this)

        // If a user taps a push notification, open the screen it links to.
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                val n = event.notification
                val d = n.additionalData
                var url = n.launchURL.orEmpty()
                // Precedence is launchURL, then data "url", then data "link", then a built screen
                // deeplink.
                if (url.isBlank()) url = d?.optString("url", "").orEmpty()
                if (url.isBlank()) url = d?.optString("link", "").orEmpty()
                if (url.isBlank()) {
                    val s = d?.optString("screen", "").orEmpty()
                    // Whitelist validation: a notification payload is remote/untrusted, so
                    // only ever build a deeplink from allowlisted shapes (lowercase slug
                    // screen name, numeric id). Anything else is dropped rather than
                    // concatenated.
                    if (s.matches(Regex("^[a-z]{2,20}$")) && s != "home") {
                        // "home" is excluded, so such a payload leaves url blank.
                        url = "/app?screen=" + s
                        // The id may arrive as a number or a string; toString covers both. A
                        // non-matching id is dropped and the screen link is kept.
                        val id = d?.opt("id")?.toString().orEmpty()
                        if (id.matches(Regex("^[0-9]{1,10}$"))) url += "&id=" + id
                    }
                }
                // Navigate now if a handler is registered, otherwise keep the link as pending.
                Handler(Looper.getMainLooper()).post {
                    // This runs on the main thread, so Nav.open is invoked there. A blank url is
                    // still delivered or stored.
                    Nav.open?.invoke(url) ?: run { Nav.pending = url }
                }
            }
        })
    }
}
