/*
 * Checks how AppMessagingService turns incoming messages into notifications under Robolectric.
 * Each test builds a messaging-event intent and runs the service's start command on it. It then
 * reads back what the notification manager holds.
 */
package com.daldezo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppMessagingServiceTest {
    /**
     * Extras use the flat "notification.*" keys of a delivered message. The returned list is every
     * notification the shadow manager holds after the start command.
     */
    private fun deliver(vararg extras: Pair<String, String>): List<Notification> {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        extras.forEach { intent.putExtra(it.first, it.second) }
        val s = Robolectric.buildService(AppMessagingService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(s.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun notificationMessagePostsNotificationOpeningHome() {
        val n = deliver("notification.title" to "New film", "notification.body" to "Watch now", "notification.channelId" to "new_release").single()
        assertEquals(listOf("New film", "Watch now", "new_release"), listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT), n.channelId))
        // Tapping the notification opens MainActivity, and the launcher icon serves as the small
        // icon.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(R.mipmap.ic_launcher, n.smallIcon.resId)
    }

    @Test
    fun notificationWithoutChannelGoesToAnnouncements() {
        // With no channelId extra, the notification falls back to the new_announcement channel.
        assertEquals("new_announcement", deliver("notification.title" to "News").single().channelId)
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        // A message carrying only data keys, such as film, posts no notification at all.
        assertEquals(0, deliver("film" to "f1").size)
    }
}
