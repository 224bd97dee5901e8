// Stand-in for the marketing SDK's push handler (com.braze.push.BrazeFirebaseMessagingService): claims
// only messages the marketing service sent (data "_ab" = "true") and records them.
package com.braze.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CopyOnWriteArrayList

open class BrazeFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        handleBrazeRemoteMessage(this, remoteMessage)
    }

    companion object {
        /** 受け取ったマーケティング用メッセージ(テスト確認用) */
        @JvmStatic
        val handledMessages: MutableList<RemoteMessage> = CopyOnWriteArrayList()

        @JvmStatic
        fun isBrazePushNotification(remoteMessage: RemoteMessage): Boolean =
            remoteMessage.data["_ab"] == "true"

        @JvmStatic
        fun handleBrazeRemoteMessage(context: Context, remoteMessage: RemoteMessage): Boolean {
            // Only logs and records the message, whereas the SDK's handler also builds and posts
            // the notification.
            if (!isBrazePushNotification(remoteMessage)) return false
            Log.d("BrazePush", "handled: ${remoteMessage.data}")
            handledMessages.add(remoteMessage)
            return true
        }
    }
}
