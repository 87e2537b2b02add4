/*
 * Feeds hand-built FCM messages and one new token to OmniPushSdkService and checks every place
 * they reach. Messages should produce the push SDK's notification and the nosdk's debug log line;
 * the token should be stored for the push SDK, AppsFlyer and AIHelp. Results are read back from
 * the shadowed NotificationManager, ShadowLog, shared preferences and AIHelpSupport's static
 * fields, not from the service itself.
 */
package com.obrezo.uno2.extendlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.init.AIHelpSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OmniPushSdkServiceTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly created
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final OmniPushSdkService service = Robolectric.buildService(OmniPushSdkService.class).create().get();

    /**
     * All notifications posted so far in this application.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Needs an exact match of the message text under the given tag.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dataMessageIsShownOnTheDefaultChannelAndOpensTheGame() {
        Bundle bundle = new Bundle();
        // google.message_id becomes the message id, while the other plain keys make up the data
        // map.
        bundle.putString("google.message_id", "msg-1");
        bundle.putString("title", "Daily bonus");
        bundle.putString("body", "Come back for your cards");

        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = posted().get(0);
        assertEquals(app.getString(com.wellevex.push.R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your cards", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(com.obrezo.uno2.unity.res.R.drawable.omni_fcm_notification_icon, notification.getSmallIcon().getResId());
        // The saved intent is what a tap would deliver: the launch intent carrying the message id
        // extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UNO2Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals("msg-1", tap.getStringExtra("omni_push_message_id"));
        // The same message also reaches the nosdk log; the test without title and body shows this
        // happens even when nothing is posted.
        assertTrue(logged("wellevex_nosdk", "handleFcmMessageReceived: messageId=msg-1, data={body=Come back for your cards, title=Daily bonus}"));
    }

    @Test
    public void notificationPartWinsOverDataKeys() {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "msg-2");
        // gcm.n.e set to "1" makes the message carry a notification part, and
        // gcm.notification.title fills that part's title.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "From notification");
        bundle.putString("title", "From data");

        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = posted().get(0);
        assertEquals("From notification", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification part has no body and no "body" data key exists, so the text stays null.
        assertEquals(null, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithoutTitleAndBodyShowsNothingButStillReachesTheNosdk() {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "msg-3");
        // Only a key unrelated to display, with no title and no body.
        bundle.putString("reward", "50");

        service.onMessageReceived(new RemoteMessage(bundle));

        assertTrue(posted().isEmpty());
        assertTrue(logged("wellevex_nosdk", "handleFcmMessageReceived: messageId=msg-3, data={reward=50}"));
    }

    // AppsFlyer writes to the first application it was given in this JVM (the pom forks one per test
    // class); JUnit's fixed method order runs this test first in the class.
    @Test
    public void newTokenReachesPushSdkAppsFlyerAndAIHelp() {
        service.onNewToken("token-42");

        // Same file and key that OmniPushSdkManager.handleOnNewToken writes.
        assertEquals("token-42", app.getSharedPreferences("omni_push_sdk", Context.MODE_PRIVATE).getString("push_token", null));
        assertEquals("token-42", app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null));
        // AIHelpSupport keeps the token and platform in static fields, read directly here.
        assertEquals("token-42", AIHelpSupport.pushToken);
        assertEquals(PushPlatform.FIREBASE, AIHelpSupport.pushPlatform);
    }
}
