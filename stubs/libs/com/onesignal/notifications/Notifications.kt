// Stand-in for OneSignal's com.onesignal.notifications API (not served in any version tried): the
// click event and listener types and the manager the app registers its click listener with.
package com.onesignal.notifications

import org.json.JSONObject

/**
 * Carries only additionalData; OneSignal's real interface has more members.
 */
interface INotification {
    /** The custom data sent with the notification. */
    val additionalData: JSONObject?
}

interface INotificationClickEvent {
    val notification: INotification
}

fun interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}

interface INotificationsManager {
    fun addClickListener(listener: INotificationClickListener)
    fun removeClickListener(listener: INotificationClickListener)
}
