/*
 * Receives Firebase Cloud Messaging callbacks for the app. Each new registration token is stored
 * in the device-property table of the app database. Braze hands off any incoming message that it
 * recognizes, and this service does nothing more with that message. For other messages that carry
 * a notification payload, it builds and posts one local notification. The "push_tap_action" data
 * value chooses where a tap leads: the news action opens the URL scheme handler activity with a
 * fixed news URI, and any other value, or none, opens the splash activity.
 */
package jp.zenvolix.aeon_okaimono.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase

class FCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("FCMService", "onNewToken:" + token)

        // 端末プロパティの更新処理
        val db = AppDatabase.getDatabase(this)
        // The token is kept under the key "firebase_token" and replaces any earlier token stored
        // there.
        db.devicePropertyDao().saveProperty("firebase_token", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCMService", "onMessageReceived")

        // This check runs first so that a Braze push or in-app message is not also shown as an
        // ordinary notification below.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            // Braze の push or inapp message
            return
        }

        val notification = remoteMessage.notification

        // A data-only message has no notification part, so it posts nothing.
        if (notification != null) {
            val intent: Intent
            val pushTapAction = remoteMessage.data["push_tap_action"]

            if (pushTapAction == SplashActivity.LOCAL_PUSH_NEWS) {

                intent = Intent(Intent.ACTION_VIEW, Uri.parse("shop-app://coupon.shop-app.example/news/"))
                // Setting the component makes the intent explicit, so the news URI goes to this
                // app's handler and not to whatever app resolves the scheme.
                intent.component =  ComponentName(this, UrlSchemeHandlerActivity::class.java)

            }else {
                intent = Intent(this, SplashActivity::class.java)
            }

            // A PendingIntent must declare its mutability on Android 12 and later, and this one
            // never needs to change.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val channelId = getString(R.string.default_notification_channel_id)
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            // Notification channels exist only from API 26. The default channel is created with
            // default importance the first time it is missing, and it is left alone after that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = notificationManagerCompat.getNotificationChannel(channelId)
                if (channel == null) {
                    notificationManagerCompat.createNotificationChannel(
                        NotificationChannel(
                            channelId,
                            getString(R.string.default_notification_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )
                }
            }


            // If the sender names a channel, that channel is used in place of the default one.
            val notificationBuilder = NotificationCompat.Builder(
                this,
                notification.channelId ?: channelId
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(resources.getColor(R.color.colorAccent))
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setPriority(notification.notificationPriority ?: NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Every notification is posted under the fixed id 1, so a newer push replaces the one
            // shown before it instead of stacking.
            notificationManagerCompat.notify(1, notificationBuilder)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

}
