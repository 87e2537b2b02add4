/*
 * Turns FCM messages into tappable notifications and records the FCM token. onAppCreate creates
 * the default channel from string resources, and handleOnMessageReceived posts on that same
 * channel id, so app start has to run first. The posted notification relaunches the app with the
 * message id as an extra, which onCreate (cold start) or onNewIntent (running game) passes to
 * handleNotificationClick to log. The token goes to a private preferences file.
 */
package com.wellevex.push

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.obrezo.uno2.unity.res.R as UnityRes

/**
 * The push SDK: the default notification channel, a notification per FCM message, the tap on it
 * and the FCM token.
 */
object OmniPushSdkManager {
    private const val TAG = "omni_push_sdk"
    private const val PREFS_NAME = "omni_push_sdk"
    private const val KEY_PUSH_TOKEN = "push_token"
    /**
     * Extra key that ties a launch intent to its message; handleNotificationClick treats an intent
     * without it as not coming from a push.
     */
    private const val EXTRA_MESSAGE_ID = "omni_push_message_id"

    fun onAppCreate(application: Application) {
        // Id and name come from string resources, and handleOnMessageReceived reads the same id,
        // so both sides agree on the channel.
        val channel = NotificationChannelCompat.Builder(
            application.getString(R.string.default_notification_channel_id),
            NotificationManagerCompat.IMPORTANCE_DEFAULT
        ).setName(application.getString(R.string.default_notification_channel_name)).build()
        // Creating a channel whose id already exists updates it instead of adding a second one, so
        // running this on every app start does not duplicate it.
        NotificationManagerCompat.from(application).createNotificationChannel(channel)
    }

    /**
     * A cold start from a tap on a push notification arrives as the activity's own intent.
     */
    fun onCreate(activity: Activity) {
        handleNotificationClick(activity.intent)
    }

    /**
     * A tap while the game is already running arrives here as a new intent rather than through
     * onCreate.
     */
    fun onNewIntent(activity: Activity, intent: Intent) {
        handleNotificationClick(intent)
    }

    /**
     * Title and body come from the notification part, else from the data keys "title" and "body".
     * A message with neither shows nothing.
     */
    fun handleOnMessageReceived(context: Context, message: RemoteMessage) {
        // Each field falls back on its own. A notification part with a title but no body takes the
        // title from it and the body from the data key "body", or null if that key is absent too.
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        // One of the two is enough to post; the early return happens only when both are null or
        // empty.
        if (title.isNullOrEmpty() && body.isNullOrEmpty()) {
            Log.d(TAG, "message without title and body: ${message.messageId}")
            return
        }
        // Without a launcher activity for this package nothing is posted and no error is raised.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launchIntent.putExtra(EXTRA_MESSAGE_ID, message.messageId)
        // This id tags the notification and is the PendingIntent request code, so a message resent
        // with the same id replaces its notification. Without an id, the current milliseconds cut
        // to Int are used.
        val notificationId = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()
        // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code gets this launch
        // intent's extras instead of keeping the old ones.
        val contentIntent = PendingIntent.getActivity(
            context, notificationId, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAutoCancel dismisses the notification on tap; the small icon comes from the Unity
        // resource module.
        val notification = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
            .setSmallIcon(UnityRes.drawable.omni_fcm_notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    fun handleOnNewToken(context: Context, token: String) {
        // apply() writes to disk in the background, but reads in the same process already see the
        // new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PUSH_TOKEN, token).apply()
    }

    private fun handleNotificationClick(intent: Intent?) {
        // An intent without the extra, such as a plain launcher start, or a null intent, returns
        // without logging.
        val messageId = intent?.getStringExtra(EXTRA_MESSAGE_ID) ?: return
        Log.d(TAG, "push notification opened: $messageId")
    }
}
