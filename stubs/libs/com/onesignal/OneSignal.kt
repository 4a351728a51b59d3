// Stand-in for OneSignal's com.onesignal.OneSignal entry (not served): no push service is reached;
// it keeps the registered click listeners and hands a click event to them.
package com.onesignal

import android.content.Context
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationsManager

object OneSignal {
    var appId: String? = null
        private set

    /**
     * Only stores appId and ignores context, unlike the real SDK start-up.
     */
    fun initWithContext(context: Context, appId: String) { this.appId = appId }

    object Notifications : INotificationsManager {
        private val listeners = mutableListOf<INotificationClickListener>()

        override fun addClickListener(listener: INotificationClickListener) { listeners.add(listener) }

        override fun removeClickListener(listener: INotificationClickListener) { listeners.remove(listener) }

        /** Delivers a notification click, as the push service would. */
        fun click(event: INotificationClickEvent) = listeners.toList().forEach { it.onClick(event) }
    }
}
