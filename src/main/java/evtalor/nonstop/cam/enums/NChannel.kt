/*
 * Defines the notification channels and gets or creates them through the system notification
 * manager when Utils.hasOreo() is true. Each entry carries an id, a name and an importance. When
 * hasOreo is false, the importance holds a NotificationCompat priority instead, and getChannel
 * returns null.
 */
package evtalor.nonstop.cam.enums

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import evtalor.nonstop.cam.utils.Utils

enum class NChannel(
    val channelId: String, val channelName: String,
    val importance: Int, val shouldDelete: Boolean
) {
    RESULT_AFTER_PROCESSING(
        channelId = "RESULT_AFTER_PROCESSING",
        channelName = "Results",
        importance = if (Utils.hasOreo()) NotificationManager.IMPORTANCE_DEFAULT else NotificationCompat.PRIORITY_DEFAULT,
        shouldDelete = false
    ),

    PROCESSING_IN_BACKGROUND(
        channelId = "PROCESSING_IN_BACKGROUND",
        channelName = "Background process",
        importance = if (Utils.hasOreo()) NotificationManager.IMPORTANCE_MIN else NotificationCompat.PRIORITY_MIN,
        shouldDelete = false
    );

    fun getChannel(context: Context): NotificationChannel? {
        return if (Utils.hasOreo()) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var channel = manager.getNotificationChannel(channelId)
            // A channel is created only when none exists with this id, so an existing channel is
            // returned as the manager holds it, without resetting its settings.
            if (channel == null) {
                channel = NotificationChannel(channelId, channelName, importance)
                channel.enableVibration(false)
                manager.createNotificationChannel(channel)
                // Re-reads the channel after creating it, so the caller gets the object as the
                // manager stored it.
                channel = manager.getNotificationChannel(channelId)
            }
            return channel
        } else {
            null
        }
    }
}
