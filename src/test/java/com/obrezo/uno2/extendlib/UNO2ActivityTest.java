/*
 * Checks how UNO2Activity sets up Unity and receives push taps. The activity becomes
 * UnityPlayer.currentActivity, Unity's shutdown receiver is registered as not exported, and
 * receivers it registers itself keep zero flags. A notification tap delivered to the running
 * activity reaches the push SDK's click log.
 */
package com.obrezo.uno2.extendlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UNO2ActivityTest {

    /**
     * Returns the flags of the first registered receiver whose filter has the action, and fails
     * the test if there is none.
     */
    private static int flagsFor(String action) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(action)) {
                return w.flags;
            }
        }
        throw new AssertionError("no receiver for " + action);
    }

    @Test
    public void startSetsUpUnityAndRegistersItsShutdownReceiverNotExported() {
        UNO2Activity activity = Robolectric.buildActivity(UNO2Activity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching Unity's shutdown
        // receiver.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flagsFor("com.unity3d.intent.action.SHUTDOWN"));
    }

    @Test
    public void otherReceiversKeepThePlainRegistration() {
        UNO2Activity activity = Robolectric.buildActivity(UNO2Activity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("com.obrezo.uno2.OTHER"));

        // Zero flags: a plain registerReceiver call made on the activity gets no
        // RECEIVER_NOT_EXPORTED added.
        assertEquals(0, flagsFor("com.obrezo.uno2.OTHER"));
    }

    @Test
    public void tapOnPushNotificationReachesTheRunningGameThroughOnNewIntent() {
        ActivityController<UNO2Activity> controller = Robolectric.buildActivity(UNO2Activity.class).setup();
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "msg-7");
        bundle.putString("title", "Your turn");
        // Posts a real notification so the tap intent carries the message id extra exactly as the
        // push SDK built it.
        Robolectric.buildService(OmniPushSdkService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Logs from posting are cleared, so a match below can only come from handling the new
        // intent.
        ShadowLog.clear();

        // newIntent hands the intent to the already running activity through onNewIntent, not
        // through onCreate.
        controller.newIntent(tap);

        // The activity takes the tap intent as its current intent.
        assertSame(tap, controller.get().getIntent());
        assertEquals(UNO2Activity.class.getName(), tap.getComponent().getClassName());
        boolean opened = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            opened |= item.tag.equals("omni_push_sdk") && item.msg.equals("push notification opened: msg-7");
        }
        assertTrue(opened);
    }
}
