/*
 * Turns a push notification click into an app action. The notification's additional data is
 * written out as a string and parsed by Gson into a NotificationHandler. It is then logged at
 * error level and passed to the home activity.
 */
package app.ui.listeners

import app.zaltedor.android.network.models.NotificationHandler
import app.zaltedor.android.ui.activities.HomeActivity

import com.google.gson.Gson
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

import io.sentry.android.core.SentryLogcatAdapter

class NotificationClickHandler(private val activity: HomeActivity) : INotificationClickListener {
    override fun onClick(event: INotificationClickEvent) {
        val result = event.notification.additionalData.toString()
        val notificationData = Gson().fromJson(
            result,
            NotificationHandler::class.java
        )
        SentryLogcatAdapter.e("DataFromNotification", notificationData.toString())
        activity.handleNotification(notificationData)
    }
}
