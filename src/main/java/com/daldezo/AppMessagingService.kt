/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is only logged. A message
 * that carries a notification payload is turned into a local notification, and tapping it opens
 * MainActivity. Any exception while building or posting that notification is sent to Crashlytics
 * instead of propagating, so the superclass call in onMessageReceived still runs.
 */
package com.daldezo

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class AppMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Timber.d("Refreshed token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("Notification Received ${remoteMessage}.from")
        // Check if message contains a notification payload.
        remoteMessage.notification?.let {

            showAppNotification(it)
        }

        super.onMessageReceived(remoteMessage)
    }

    private fun showAppNotification(notification: RemoteMessage.Notification) {
        try {
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the task, the activities above it are closed and that
            // instance is reused instead of a new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            // A message without a channel id goes to the announcement channel that MainActivity creates.
            val channelId = notification.channelId ?: "new_announcement"
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

            val notificationManager: NotificationManager = getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
            // Every notification is posted with id 0, so a new message replaces the one still
            // showing instead of adding another.
            notificationManager.notify(0, notificationBuilder.build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
