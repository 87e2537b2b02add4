/*
 * Static wrappers that forward to the PermissionManager singleton. The first call of any of them
 * creates the fragment and attaches it to the current Unity activity.
 */
package com.obrezo.casualengine.permission;

public class PermissionUtils {

    public static final String TAG = "Unity";

    public static boolean HasPermission(String permission) {
        return PermissionManager.getInstance().hasPermission(permission);
    }

    public static void RequestPermission(String permission, PermissionCallback callback) {
        PermissionManager.getInstance().requestPermission(permission, callback);
    }

    public static void SetupPermissionInfo(String permission, String jsonInfo) {
        PermissionManager.getInstance().setupPermissionInfo(permission, jsonInfo);
    }
}
