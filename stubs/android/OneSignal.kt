/*
 * Stand-in for the OneSignal SDK (com.onesignal), which no registry here serves: the user's tags
 * are kept so they can be read back; no push service is reached. See Notifications.kt.
 */
package com.onesignal

import android.content.Context
import com.onesignal.notifications.NotificationsManager

object OneSignal {
    class UserManager { val tags = HashMap<String, String>(); fun addTag(key: String, value: String) { tags[key] = value } }

    var User = UserManager(); private set
    var Notifications = NotificationsManager(); private set

    /** Starts the SDK for this app: what an earlier app instance registered is dropped. */
    fun initWithContext(c: Context, appId: String) { User = UserManager(); Notifications = NotificationsManager() }
}
