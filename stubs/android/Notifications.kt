/*
 * Stand-in for OneSignal's notifications (com.onesignal.notifications): click listeners are kept,
 * and tap() delivers a tap on a notification to them, as the push service would.
 */
package com.onesignal.notifications

import org.json.JSONObject

interface INotification { val launchURL: String?; val additionalData: JSONObject? }
interface INotificationClickEvent { val notification: INotification }
interface INotificationClickListener { fun onClick(event: INotificationClickEvent) }

class NotificationsManager {
    private val listeners = ArrayList<INotificationClickListener>()
    fun addClickListener(l: INotificationClickListener) { listeners += l }

    fun tap(url: String?, data: JSONObject?) {
        val n = object : INotification, INotificationClickEvent {
            override val launchURL = url
            override val additionalData = data
            override val notification = this
        }
        listeners.forEach { it.onClick(n) }
    }
}
