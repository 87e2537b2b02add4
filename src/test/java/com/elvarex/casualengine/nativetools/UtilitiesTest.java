/*
 * Checks the static Utilities helpers against Robolectric shadows of system state. These cover the
 * network type from ConnectivityManager and TelephonyManager, the battery level from the sticky
 * battery broadcast, free disk space from StatFs and the install location, and typed shared
 * preferences. Each test first builds the game activity, because the Utilities calls take no
 * context and the tests change state through that activity's services. The static batteryIntent is
 * set to null before each test, so no battery test starts with a stored intent.
 */
package com.elvarex.casualengine.nativetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import com.obrezo.uno2.extendlib.UNO2Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UNO2Activity.class).setup().get();
        Utilities.batteryIntent = null;
    }

    /**
     * Registers, for the given connection type, a NetworkInfo whose State and DetailedState agree.
     * Availability is always true and the subtype 0, so only connected or not varies between
     * calls.
     */
    private void setNetwork(int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(activity.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    /**
     * Sets the radio technology that GetDetailNetworkInfo sorts into a mobile sub-category.
     */
    private void setRadio(int networkType) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkType(networkType);
    }

    @Test
    public void networkTypeAndMobileDetail() {
        // Granted up front because reading the radio network type requires READ_PHONE_STATE on
        // recent Android versions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        // With both Wi-Fi and mobile disconnected, the plain and the detailed call both give
        // NETWORK_TYPE_NONE.
        assertEquals(Utilities.NETWORK_TYPE_NONE, Utilities.GetNetworkInfo());
        assertEquals(Utilities.NETWORK_TYPE_NONE, Utilities.GetDetailNetworkInfo());

        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        setRadio(TelephonyManager.NETWORK_TYPE_LTE);
        // Mobile only. LTE maps to 4G, EDGE to its own value and HSPAP to 3G. NR matches none of
        // these and yields MOBILE_UNKNOWN.
        assertEquals(Utilities.NETWOKR_TYPE_MOBILE, Utilities.GetNetworkInfo());
        assertEquals(Utilities.NETWOKR_TYPE_MOBILE_4G, Utilities.GetDetailNetworkInfo());
        setRadio(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(Utilities.NETWOKR_TYPE_MOBILE_EDGE, Utilities.GetDetailNetworkInfo());
        setRadio(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals(Utilities.NETWOKR_TYPE_MOBILE_3G, Utilities.GetDetailNetworkInfo());
        setRadio(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(Utilities.NETWOKR_TYPE_MOBILE_UNKNOWN, Utilities.GetDetailNetworkInfo());

        // Wi-Fi connected while mobile is still connected wins, and the detailed call then gives
        // no mobile sub-type.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(Utilities.NETWORK_TYPE_WIFI, Utilities.GetNetworkInfo());
        assertEquals(Utilities.NETWORK_TYPE_WIFI, Utilities.GetDetailNetworkInfo());
    }

    @Test
    public void batteryFractionFromTheStickyBroadcast() {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Level 45 over scale 100 gives 0.45.
        assertEquals(0.45f, Utilities.GetBatteryLevel(), 0.0001f);

        // A second sticky broadcast replaces the first, and the next reading follows it, so the
        // level is not fixed by the first call.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0.30f, Utilities.GetBatteryLevel(), 0.0001f);
    }

    @Test
    public void batteryWithoutLevelReadsAsFivePercent() {
        // A battery intent carrying neither level nor scale reads as 0.05 rather than failing.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

        assertEquals(0.05f, Utilities.GetBatteryLevel(), 0.0001f);
    }

    @Test
    public void freeDiskInMiBFromWhereTheAppIsInstalled() throws Exception {
        // ShadowStatFs uses 4096-byte blocks, so 2560 available blocks on the data partition are
        // 10 MiB and 1024 on external storage are 4 MiB. The free counts 5000 and 9000 would give
        // other figures, so the assertions show that available blocks are what gets counted.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 5000, 2560);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 9000, 1024);
        // External storage is mounted, but the app is not flagged as installed there, so free
        // space comes from the data partition: 10.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(Utilities.IsInstalledOnSdCard());
        assertEquals(10, Utilities.GetFreeDiskSpace());
        assertEquals(10, Utilities.GetFreeDiskSpaceInternal());
        assertEquals(activity.getFilesDir().getPath(), Utilities.GetInternalPath());

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // Reinstalling the package with FLAG_EXTERNAL_STORAGE marks the app as installed on the SD
        // card, and free space switches to the external figure, 4.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(Utilities.IsInstalledOnSdCard());
        assertTrue(Utilities.IsSDCardEnable());
        assertEquals(4, Utilities.GetFreeDiskSpace());

        // Once the storage is removed, total external size reports -1 and free space 0, even
        // though the app is still flagged as on the SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(Utilities.IsSDCardEnable());
        assertEquals(-1, Utilities.GetTotalExternalMemorySize());
        assertEquals(0, Utilities.GetFreeDiskSpace());
    }

    @Test
    public void typedSharedPreferencesRoundTripAndDefaultForMissingKeys() {
        // Each setter overload keeps its value's type; 5000000000 is beyond Int range, so the long
        // read-back shows the full width is kept.
        Utilities.SetSharedPreferencesValue("game", "name", "Ana");
        Utilities.SetSharedPreferencesValue("game", "level", 7);
        Utilities.SetSharedPreferencesValue("game", "sound", false);
        Utilities.SetSharedPreferencesValue("game", "volume", 0.5f);
        Utilities.SetSharedPreferencesValue("game", "coins", 5000000000L);

        assertEquals("Ana", Utilities.GetSharedPreferencesValue("game", "name", "?"));
        assertEquals(7, Utilities.GetSharedPreferencesValue("game", "level", 0));
        assertFalse(Utilities.GetSharedPreferencesValue("game", "sound", true));
        assertEquals(0.5f, Utilities.GetSharedPreferencesValue("game", "volume", 0f), 0f);
        assertEquals(5000000000L, Utilities.GetSharedPreferencesValue("game", "coins", 0L));
        // A missing key, and a key looked up in a different preferences name such as "other", both
        // return the given default.
        assertEquals("?", Utilities.GetSharedPreferencesValue("game", "missing", "?"));
        assertEquals(3, Utilities.GetSharedPreferencesValue("other", "level", 3));
        assertTrue(Utilities.GetSharedPreferencesValue("game", "missing", true));
    }
}
