// Stand-in for a received push message (com.google.firebase.messaging.RemoteMessage). Runs and tests
// create one with the plain constructor: RemoteMessage(data, RemoteMessage.Notification(title, body)).
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(
        val title: String? = null,
        val body: String? = null,
        val channelId: String? = null,
        val notificationPriority: Int? = null
    )
}
