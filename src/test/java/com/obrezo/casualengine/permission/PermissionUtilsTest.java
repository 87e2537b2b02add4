/*
 * Drives PermissionUtils through what a player meets: an explain dialog, the system request, a
 * retry after denial, the settings screen after never-ask, and the notification switch. Before
 * each test the game activity is set up and PermissionManager's static singleton is cleared by
 * reflection. Each test registers dialog texts with SetupPermissionInfo, calls RequestPermission,
 * then plays the user by clicking buttons after idling the main looper, and plays Android by
 * answering the request activity the plug-in started. Results are collected in order, so
 * List.of(...) checks both the outcome and how many times it was reported.
 */
package com.obrezo.casualengine.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import com.obrezo.uno2.extendlib.UNO2Activity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * Texts keyed by stage: init for the explain dialog, deny for the retry dialog, setting for
     * the settings dialog; the assertions below match these titles and messages.
     */
    private static final String TEXTS = "{initTitle:'Phone',initContent:'Needed for matches',initButton:'OK',"
            + "denyTitle:'Denied',denyContent:'Try again?',denyBtnCancel:'No',denyBtnRequest:'Retry',"
            + "settingTitle:'Settings',settingContent:'Allow it in settings',settingBtnCancel:'Later',settingBtnGo:'Go'}";

    private ActivityController<UNO2Activity> controller;
    private Activity activity;
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Every result given to the callback is appended to results.
     */
    private final PermissionCallback callback = results::add;

    @Before
    public void startGameAndFirstPluginCall() throws Exception {
        controller = Robolectric.buildActivity(UNO2Activity.class).setup();
        activity = controller.get();
        // The app process makes the singleton at the game's first call, on the running activity;
        // each test is a fresh process, so the singleton is made again on this test's activity.
        Field instance = PermissionManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Reads the most recently created AlertDialog, so it checks whichever dialog the last step
     * showed.
     */
    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** The user answers a dialog after the pending UI work has run. */
    private static void click(int button) {
        // The first idle runs the posted work that shows the dialog; the second lets the click
        // handler, and anything it posts, finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Android answers the system permission request that the plug-in started. */
    private void answerSystemRequest(int... grantResults) {
        // The plug-in's permission request appears as an activity started for result; its own
        // intent is handed back with the names and grant codes Android would return.
        ShadowActivity.IntentForResult request = nextStarted();
        // One name per grant code, all READ_PHONE_STATE. With no codes both arrays are empty,
        // which is how an interrupted request is answered.
        String[] names = new String[grantResults.length];
        Arrays.fill(names, PHONE);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        // The activity turns this result into a permission-result callback by reading the names
        // and results extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explainDialogThenSystemRequestGrantsThePermission() {
        PermissionUtils.SetupPermissionInfo(PHONE, TEXTS);
        // Robolectric starts with dangerous permissions not granted.
        assertFalse(PermissionUtils.HasPermission(PHONE));

        // Asked in the same UI pass as the game's first call, before the plug-in's fragment attaches.
        PermissionUtils.RequestPermission(PHONE, callback);
        assertDialog("Phone", "Needed for matches");
        click(DialogInterface.BUTTON_POSITIVE);
        // The grant is in place before the answer is delivered, so HasPermission also sees it
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        answerSystemRequest(PackageManager.PERMISSION_GRANTED);

        assertEquals(List.of(true), results);
        assertTrue(PermissionUtils.HasPermission(PHONE));
    }

    @Test
    public void denialOffersARetryAndItsCancelReportsNotAllowed() {
        PermissionUtils.SetupPermissionInfo(PHONE, TEXTS);
        PermissionUtils.RequestPermission(PHONE, callback);
        click(DialogInterface.BUTTON_POSITIVE);
        // After this denial the rationale flag is true, which leads to the deny dialog with Retry.
        // In the never-ask test the flag stays false and the same denial leads to the settings
        // dialog instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        answerSystemRequest(PackageManager.PERMISSION_DENIED);

        assertDialog("Denied", "Try again?");
        click(DialogInterface.BUTTON_POSITIVE);
        // The retry is denied again and the deny dialog reappears; only its cancel ends the flow,
        // with a single false.
        answerSystemRequest(PackageManager.PERMISSION_DENIED);
        assertDialog("Denied", "Try again?");
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of(false), results);
    }

    @Test
    public void anInterruptedSystemRequestReportsNotAllowed() {
        PermissionUtils.SetupPermissionInfo(PHONE, TEXTS);
        PermissionUtils.RequestPermission(PHONE, callback);
        click(DialogInterface.BUTTON_POSITIVE);
        // An empty answer, as after an interrupted request, is reported as not allowed.
        answerSystemRequest();

        assertEquals(List.of(false), results);
    }

    @Test
    public void neverAskLeadsToSettingsRechecksOnReturnAndIsRemembered() {
        PermissionUtils.SetupPermissionInfo(PHONE, TEXTS);
        PermissionUtils.RequestPermission(PHONE, callback);
        click(DialogInterface.BUTTON_POSITIVE);
        answerSystemRequest(PackageManager.PERMISSION_DENIED);

        assertDialog("Settings", "Allow it in settings");
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = nextStarted();
        // The settings button opens this app's details page, addressed by its package URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.obrezo.uno2", settings.intent.getDataString());
        // The grant happens while the settings page is open. Returning with RESULT_CANCELED still
        // reports true, so the outcome comes from rechecking the permission, not from the result
        // code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true), results);

        // Denied again later, the next request goes straight to the settings dialog with no
        // explain dialog, because never-ask was remembered.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
        PermissionUtils.RequestPermission(PHONE, callback);
        assertDialog("Settings", "Allow it in settings");
        // Cancel on the settings dialog appends false after the earlier true.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void notificationsAreCheckedByTheirSwitchAndAlwaysGoThroughSettings() {
        String notification = PermissionManager.PERMISSION_NOTIFICATION;
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The notification permission is read from the NotificationManager switch, so turning it
        // off here makes HasPermission false.
        shadowOf(manager).setNotificationsEnabled(false);
        PermissionUtils.SetupPermissionInfo(notification, TEXTS);
        assertFalse(PermissionUtils.HasPermission(notification));

        // No explain dialog and no system request: a notification request opens with the settings
        // dialog.
        PermissionUtils.RequestPermission(notification, callback);
        assertDialog("Settings", "Allow it in settings");
        click(DialogInterface.BUTTON_POSITIVE);
        // The switch is turned on while away, and the recheck on return reports true.
        shadowOf(manager).setNotificationsEnabled(true);
        shadowOf(activity).receiveResult(nextStarted().intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(true), results);
    }

    @Test
    public void theGameActivityIsRecreatedWithThePluginAttached() {
        // This call creates the manager, and idling lets the fragment it adds attach before the
        // activity is rebuilt.
        PermissionUtils.HasPermission(PHONE);
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment is looked up in the rebuilt activity under PermissionManager's canonical
        // name, which shows it survives recreation.
        controller.recreate();

        assertNotNull(controller.get().getFragmentManager()
                .findFragmentByTag(PermissionManager.class.getCanonicalName()));
    }

    @Test
    public void incompleteTextsRegisterNothingAndShowNoDialog() {
        // Only the init texts are given. Without deny and setting texts nothing is registered, so
        // the request shows no dialog and never calls back.
        PermissionUtils.SetupPermissionInfo(PHONE, "{initTitle:'Phone',initContent:'Needed',initButton:'OK'}");

        PermissionUtils.RequestPermission(PHONE, callback);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(results.isEmpty());
    }
}
