/*
 * Prints, step by step, what the app leaves behind. After start it prints the Application class
 * and its notification channels. After setup it prints whether the game activity became
 * UnityPlayer.currentActivity and how its receivers are flagged. For one message it prints the
 * notification and the nosdk log line, and for one new token the places the token is stored. Each
 * step reads shared Robolectric state (the shadowed NotificationManager, ShadowLog, shared
 * preferences), so what is printed after a call shows what that call and the earlier ones added.
 */
package com.obrezo.uno2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.obrezo.uno2.extendlib.OmniPushSdkService;
import com.obrezo.uno2.extendlib.UNO2Activity;
import com.unity3d.player.UnityPlayer;
import net.aihelp.init.AIHelpSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android would (MainApp and UNO2Activity from the manifest),
 * delivers one push message and one new token to OmniPushSdkService as FCM would, and prints what
 * the app did. Run with: mvn -B -ntp -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        System.out.println("application: " + app.getClass().getName());
        // No activity or service has been built yet, so any channels listed here were created
        // while the application started.
        for (NotificationChannel channel : notifications.getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }

        // setup() runs create, start, postCreate, resume and visible, so the receivers listed next
        // include those registered during that whole lifecycle.
        UNO2Activity activity = Robolectric.buildActivity(UNO2Activity.class).setup().get();
        System.out.println("game activity: " + activity.getClass().getName()
                + ", UnityPlayer.currentActivity set: " + (UnityPlayer.currentActivity == activity));
        // Only the first action of each filter is printed; the flag test reads
        // RECEIVER_NOT_EXPORTED out of the flags given at registration.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            System.out.println("receiver for " + receiver.intentFilter.getAction(0) + ", not exported: "
                    + ((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        }

        // The service is only created; its FCM callbacks are then invoked directly with a
        // hand-built message.
        OmniPushSdkService service = Robolectric.buildService(OmniPushSdkService.class).create().get();
        // In this bundle google.message_id becomes the message id, and the other plain keys form
        // the data map where title and body are looked up.
        Bundle message = new Bundle();
        message.putString("google.message_id", "example-1");
        message.putString("title", "Your friends are waiting");
        message.putString("body", "Play a round of UNO now");
        service.onMessageReceived(new RemoteMessage(message));
        // Each notification's tap target is read back from the intent saved in its PendingIntent.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("posted notification on channel " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // OmniSdkApiManager logs received FCM messages under this tag, so an entry here shows the
        // message also reached the nosdk.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wellevex_nosdk")) {
            System.out.println("nosdk log: " + item.msg);
        }

        // One token call, followed by reads of three separate stores: the push SDK's preferences,
        // AppsFlyer's preferences and AIHelpSupport's static fields.
        service.onNewToken("example-token");
        System.out.println("push SDK token: "
                + app.getSharedPreferences("omni_push_sdk", Context.MODE_PRIVATE).getString("push_token", null));
        System.out.println("AppsFlyer uninstall token: "
                + app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null));
        System.out.println("AIHelp push token: " + AIHelpSupport.pushToken + " (" + AIHelpSupport.pushPlatform + ")");
    }
}
