package evtalor.nonstop.cam.helper

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.joda.time.DateTime
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.enums.NChannel
import evtalor.nonstop.cam.utils.Utils

/**
 * Helper class for generating a notification
 */
object NGenerator {

    /**
     * This method generate a Notification which does not show progress (so not progress bar).
     * It uses string resource instead of normal string.
     *
     */
    fun createNotification(context: Context, channel: NChannel, @StringRes title: Int, @StringRes text: Int) : Notification {
        val titleString = context.getString(title)
        val textString = context.getString(text)
        return createNotification(context, channel, titleString, textString)
    }

    /**
     * This method generate a Notification.
     * Optional progress param can be passed if there is a need to show the in-progress Notification.
     */
    fun createNotification(context: Context, channel: NChannel, title: String, text: String, progress: Float? = null) : Notification {
        // BigTextStyle lets long text expand past one line; the plain content title and text are
        // still set for the collapsed view.
        val style = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text)
        val builder = NotificationCompat.Builder(context, channel.channelId)
            .setShowWhen(false)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style)
            .setAutoCancel(true)
        progress?.let {
            // Progress uses a fixed 0..100 scale and is truncated, not rounded: 42.9f shows as 42.
            builder.setProgress(100, progress.toInt(), false)
        }
        val notification = builder.build()
        // When Utils.hasOreo() is false, the channel's importance is copied onto the
        // notification's own priority field.
        if(!Utils.hasOreo()) { notification.priority = channel.importance }
        return notification
    }

    /**
     * Display the notification
     */
    fun showNotification(context: Context, notificationId : Int = DateTime.now().millis.toInt(), notification: Notification) {
        // The default id is the current epoch millis cut down to Int, read on every call. Calls
        // without an id therefore normally post separate notifications instead of replacing one.
        // The value can be negative.
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Clears an Notification based on ID.
     * If ID isn't passed then it removes all Notifications.
     */
    fun cancelNotification(context: Context, notificationId: Int? = null) {
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A null id clears every notification this app has posted.
        if (notificationId == null) {
            notificationManager.cancelAll()
        } else {
            notificationManager.cancel(notificationId)
        }
    }
}
