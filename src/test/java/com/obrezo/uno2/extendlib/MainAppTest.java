/*
 * Checks what application start leaves in place with no activity yet: the application class, the
 * default push channel with its resource name, and an initialised AppsFlyer.
 */
package com.obrezo.uno2.extendlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import com.appsflyer.AppsFlyerLib;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void appStartCreatesTheDefaultPushChannelAndInitialisesAppsFlyer() {
        // Robolectric instantiates the application class named in the manifest, so this checks the
        // manifest's choice.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(
                RuntimeEnvironment.getApplication().getString(com.wellevex.push.R.string.default_notification_channel_id));
        assertNotNull(channel);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.wellevex.push.R.string.default_notification_channel_name),
                channel.getName().toString());
        // AppsFlyer refuses this call until it has been initialised.
        assertTrue(AppsFlyerLib.getInstance().getSdkVersion().contains("6.12.2"));
    }
}
