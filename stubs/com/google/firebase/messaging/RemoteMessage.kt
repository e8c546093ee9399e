// Stand-in for Firebase Cloud Messaging's message. Built from a Bundle: the keys "notification.title",
// "notification.body" and "notification.channelId" make its notification part; without any of
// them it is a data-only message (notification is null).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    class Notification(val title: String?, val body: String?, val channelId: String?)

    val notification: Notification? =
        if (bundle.keySet().any { it.startsWith("notification.") }) Notification(
            bundle.getString("notification.title"),
            bundle.getString("notification.body"),
            bundle.getString("notification.channelId")
        ) else null
}
