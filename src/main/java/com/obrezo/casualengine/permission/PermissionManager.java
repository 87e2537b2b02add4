/*
 * Runs Android runtime-permission checks and a dialog-driven request flow from a headless fragment
 * attached to the Unity activity, with the notification string handled apart from manifest
 * permissions. requestPermission picks one of two routes: an explanation dialog that leads to the
 * system prompt, or a dialog that leads to the app's settings screen. A click that starts a
 * request records a ReqInfo under a fresh request code. The result returns through
 * onRequestPermissionsResult or onActivityResult, which match that code, drop the entry and answer
 * the callback, after first showing a retry or settings dialog on a denial. Dialog texts must be
 * registered per permission with setupPermissionInfo before requesting, and denials are kept in
 * the "permission_reject" preferences so that later requests choose the right route.
 */
package com.obrezo.casualengine.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PermissionManager extends Fragment {

    public static final String TAG = "Unity";
    /**
     * Requests for this string never reach checkCallingOrSelfPermission or the system prompt:
     * hasPermission asks NotificationManagerCompat, and shouldJumpToSetting always picks the
     * settings route.
     */
    public static final String PERMISSION_NOTIFICATION = "android.permission.NOTIFICATION";
    /**
     * The singleton is created at the first getInstance call, and Initialize reads
     * UnityPlayer.currentActivity. That activity must therefore exist at that call.
     */
    private static PermissionManager _instance;

    /**
     * One pending request: the code passed to requestPermissions or startActivityForResult, the
     * permission asked for, and the callback to answer once the matching result arrives.
     */
    class ReqInfo {
        public int reqCode;
        public String permission;
        public PermissionCallback callback;
    }

    /**
     * Pending requests in creation order; an entry leaves only when a result carrying its code is
     * handled.
     */
    private ArrayList<ReqInfo> _reqInfos = new ArrayList<ReqInfo>();
    /**
     * Scratch list reused by onRequestPermissionsResultInternal and cleared at the start of each
     * call.
     */
    private ArrayList<ReqInfo> _removals = new ArrayList<ReqInfo>();
    /**
     * Next request code, handed out by post-increment, so the first three requests get 1000, 1001
     * and 1002.
     */
    private int _startReqCode = 1000;

    /**
     * Texts for the three dialogs: init for a first request, deny for a retry after a denial, and
     * setting for the settings-screen route.
     */
    class DescInfo {
        public String initTitle;
        public String initContent;
        public String initButton;

        public String denyTitle;
        public String denyContent;
        public String denyBtnCancel;
        public String denyBtnRequest;

        public String settingTitle;
        public String settingContent;
        public String settingBtnCancel;
        public String settingBtnGo;
    }

    /**
     * Keyed by permission string; registering the same permission again replaces its entry.
     */
    private HashMap<String, DescInfo> _descInfoMap = new HashMap<String, DescInfo>();

    /**
     * Later calls return the same instance and do not attach it again.
     */
    public static PermissionManager getInstance() {
        if (_instance == null) {
            _instance = new PermissionManager();
            _instance.Initialize();
        }
        return _instance;
    }

    /**
     * Public and empty, so that Android can make the fragment again when it restores the activity.
     */
    public PermissionManager() {
    }

    /**
     * The fragment is added under its canonical class name as a tag. commit() only schedules the
     * transaction, so the fragment attaches afterwards; the first dialog of a request is therefore
     * built on the Unity activity, not on getActivity().
     */
    private void Initialize() {
        Activity currrAct = getUnityActivity();
        FragmentManager fmgr = currrAct.getFragmentManager();
        FragmentTransaction trx = fmgr.beginTransaction();
        trx.add(this, PermissionManager.class.getCanonicalName());
        trx.commit();
    }

    /**
     * Below API 23 (M) both branches report true, because permissions there are granted at install
     * time.
     */
    public boolean hasPermission(String permission) {
        if (isNotification(permission)) {
            return hasNotificationPermission();
        } else {
            return hasPermissionInternal(permission);
        }
    }

    /**
     * Any exception, for example from a missing activity, is reported as not allowed.
     */
    private boolean hasNotificationPermission() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                NotificationManagerCompat ntMgr = NotificationManagerCompat.from(UnityPlayer.currentActivity);
                return ntMgr.areNotificationsEnabled();
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares against PERMISSION_GRANTED, so any other result, including a denial, yields false;
     * exceptions are printed and also yield false.
     */
    private boolean hasPermissionInternal(String permission) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                int result = UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission);
                return result == PackageManager.PERMISSION_GRANTED;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once, and the callback runs later from a dialog click or a result. If no dialog
     * texts are registered for the permission, nothing is shown and the callback is never called.
     */
    public void requestPermission(String permission, PermissionCallback callback) {
        requestPermissionInternal(permission, callback);
    }

    private void requestPermissionInternal(String permission, PermissionCallback callback) {
        // Example: on a first camera request with no stored denial the fresh-start dialog appears;
        // after a "don't ask again" denial the settings dialog appears instead.
        if (shouldJumpToSetting(permission)) {
            requestPermissionCommonSettingWay(permission, callback);
        } else {
            requestPermissionCommonFreshStart(permission, callback);
        }
    }

    // 3. permission 미허용 상태, 그리고 첫 회 관련 요청 시, 호출됨.
    // 3.1. OK/GO 클릭 -> 권한요청 다이얼로그 대화상자 열기.
    // 3.2. 선택 결과에 따라, onRequestPermissionsResult() 처리.
    private void requestPermissionCommonFreshStart(final String permissionStr, final PermissionCallback callback) {
        // Without registered texts the request ends here silently; getDescriptionInfo has already
        // logged the missing key.
        DescInfo descInfo = getDescriptionInfo(permissionStr);
        if (null == descInfo)
            return;

        // 권한 target 설명 다이얼로그 대화상자 표시!
        AlertDialog dialog = new AlertDialog.Builder(getUnityActivity())
                .setTitle(descInfo.initTitle)
                .setMessage(descInfo.initContent)
                .setPositiveButton(descInfo.initButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is created only on the click and before requestPermissions, so
                        // the result that comes back can find its code.
                        ReqInfo reqInfo = SetupRequestInfo(permissionStr, callback);
                        String[] perms = new String[1];
                        perms[0] = permissionStr; // e.g. "android.permission.CAMERA"
                        // Calling requestPermissions on the fragment routes the answer to this
                        // fragment's onRequestPermissionsResult.
                        requestPermissions(perms, reqInfo.reqCode);
                    }
                })
                .setCancelable(false)
                .create();
        // Together with setCancelable(false), the dialog cannot be closed by back or by an outside
        // touch, so the button is its only exit.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    // 2. permission 미허용 상태, 그리고 이전 기록의 존재 시, 호출됨.
    // 2.1. GO/Cancel 클릭 -> 앱설정 화면 열거나, 미허용 처리.
    // 2.2. 복귀 결과에 따라, 앱복귀 시 onActivityResult() 처리.
    private void requestPermissionCommonSettingWay(final String permissionStr, final PermissionCallback callback) {
        // As in the fresh-start route, missing texts end the request without a callback.
        DescInfo descInfo = getDescriptionInfo(permissionStr);
        if (null == descInfo)
            return;

        // 권한 target 설명 다이얼로그 대화상자 표시!
        AlertDialog dialog = new AlertDialog.Builder(getUnityActivity())
                .setTitle(descInfo.settingTitle)
                .setMessage(descInfo.settingContent)
                .setPositiveButton(descInfo.settingBtnGo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 앱설정-권한 창으로 이동!
                        Uri packageUri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        ReqInfo reqInfo = SetupRequestInfo(permissionStr, callback);
                        // Returning from settings triggers onActivityResult with this code, which
                        // rechecks the permission instead of reading any result code.
                        startActivityForResult(intent, reqInfo.reqCode);
                    }
                })
                .setNegativeButton(descInfo.settingBtnCancel, new DialogInterface.OnClickListener() {
                    // Cancel answers false at once, and no ReqInfo is created, so no later result
                    // is expected.
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel -> 해당 permission 미허용 처리!
                        callback.OnPermissionResult(false);
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    // 2, 3. OS 권한 요청 호출 전, 선행되는 필수 작업요소 수행.
    private ReqInfo SetupRequestInfo(String permissionStr, PermissionCallback callback) {
        // Codes are unique within the process because the counter only increases; the entry stays
        // in _reqInfos until a matching result is handled.
        ReqInfo reqInfo = new ReqInfo();
        reqInfo.reqCode = getNextReqCode();
        reqInfo.permission = permissionStr;
        reqInfo.callback = callback;
        _reqInfos.add(reqInfo);
        return reqInfo;
    }

    // Not thread-safe.
    private int getNextReqCode() {
        return _startReqCode++;
    }

    // Dialog 출력관련 정보 가져오기
    private DescInfo getDescriptionInfo(String permission) {
        // Both lookups use the same key, so a null value stored under a present key would also be
        // returned.
        if (_descInfoMap.containsKey(permission)) {
            return _descInfoMap.get(permission);
        } else {
            Log.e(TAG, "!!! getDescriptionInfo not found: " + permission);
            return null;
        }
    }

    // 1. requestPermissionInternal()에서의 영역 선분기 처리.
    private boolean shouldJumpToSetting(String permission) {
        // Notifications cannot be granted through the runtime prompt here, so they always take the
        // settings route.
        if (isNotification(permission)) {
            return true;
        } else {
            return shouldJumpToSettingInternal(permission);
        }
    }

    // 1. 일반 권한의 설정화면 이동 여부 판단.
    private boolean shouldJumpToSettingInternal(String permission) {
        // Before M every permission goes to the settings route; from M on, only a stored denial
        // with no rationale does.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 1.1. 이미 permission이 허용된 상태! -> return false. 일반 허용절차.
            if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            // 1.2. 거부된 적이 있지만 다시 요청 가능한 상태. 일반 요청절차.
            if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
            // 1.3. 거부 기록이 남아 있는 상태~ true return!
            if (IsRejectPermissionBefore(permission)) {
                return true;
            }
            // 1.4. 기존에 한 번도 거부된적이 없는 상태~ 요청 시도. return false.
            return false;
        } else {
            return true;
        }
    }

    // permission 거부상태 플래그 설정.
    private void SetupAndroid6NeverAsk(String permission) {
        // A true rationale stores the empty value, which IsRejectPermissionBefore reads as no
        // record; a false one stores "neverAsk". Below M nothing is written.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            SetRejectPermission(permission,
                    (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission))
                            ? ""
                            : "neverAsk");
        }
    }

    // permission 거부상태 플래그 저장.
    private void SetRejectPermission(String permission, String value) {
        // commit() writes synchronously and its boolean result is ignored; any exception is
        // printed and the flag is left unchanged.
        try {
            // SharedPreferences를 객체화한다. 파일명 : permission_reject, 파일오픈모드 : MODE_PRIVATE
            SharedPreferences sp = getUnityActivity().getApplicationContext().
                    getSharedPreferences("permission_reject", Activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();

            editor.putString(permission, value);

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // permission 거부상태 플래그 확인.
    private boolean IsRejectPermissionBefore(String permission) {
        try {
            // SharedPreferences를 객체화한다. 파일명 : permission_reject, 파일오픈모드 : MODE_PRIVATE
            SharedPreferences sp = getUnityActivity().getApplicationContext().
                    getSharedPreferences("permission_reject", Activity.MODE_PRIVATE);

            // A missing key falls back to the empty default and so counts as not rejected.
            String info = sp.getString(permission, "");
            return !(info.equals(""));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Null or mismatched arrays are dropped, and the pending entry stays in _reqInfos.
        if (null == permissions || null == grantResults || !(permissions.length == grantResults.length))
            return;

        int length = permissions.length;
        if (length == 0) {
            // An interrupted request comes back empty: it ends with the permission's current state.
            onActivityResultInternal(requestCode);
        }
        // Each permission/result pair is handled separately; requests here ask for one permission,
        // so this normally runs once.
        for (int i = 0; i < length; i++) {
            onRequestPermissionsResultInternal(requestCode, permissions[i], grantResults[i]);
        }
    }

    // 3.2. 각 permission문제 처리.
    private void onRequestPermissionsResultInternal(int requestCode, String permission, int grantResult) {
        // 3.2.0. reqCode에 해당하는 요청 찾아서 목록에서 제거
        _removals.clear();
        // Codes are unique, so this normally collects a single entry.
        for (int i = 0; i < _reqInfos.size(); i++) {
            ReqInfo reqInfo = _reqInfos.get(i);
            if (reqInfo.reqCode == requestCode) {
                _removals.add(reqInfo);
            }
        }

        // Entries leave _reqInfos before any callback or dialog runs, so a retry from those
        // dialogs adds its own new entry under a new code.
        for (int i = 0; i < _removals.size(); i++) {
            ReqInfo reqInfo = _removals.get(i);
            _reqInfos.remove(reqInfo);
        }

        // 3.2.1. 해당 permission 매칭 reqInfo 찾음!
        for (int i = 0; i < _removals.size(); i++) {
            ReqInfo reqInfo = _removals.get(i);

            // Entries whose permission differs from the reported one are only logged, and their
            // callback is never called.
            if (reqInfo.reqCode == requestCode && reqInfo.permission.equals(permission)) {
                boolean doPermissionGranted = (grantResult == PackageManager.PERMISSION_GRANTED);
                if (doPermissionGranted) {
                    // PERMISSION_GRANTED -> OnPermissionResult(true)
                    reqInfo.callback.OnPermissionResult(doPermissionGranted); // 허용처리.
                } else {
                    // True leads to the retry dialog; it becomes false when the settings route is
                    // taken instead.
                    boolean doPermissionDefined = true;

                    // 거부한 경우, 기록 남김 처리!
                    SetupAndroid6NeverAsk(permission);

                    // A false rationale right after a denial means "don't ask again" was chosen;
                    // only the settings screen can grant the permission then.
                    if (!(UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission))) {
                        // 2. never ask
                        requestPermissionCommonSettingWay(reqInfo.permission, reqInfo.callback);
                        doPermissionDefined = false;
                    }

                    if (doPermissionDefined) {
                        requestPermissionCommonDenyWay(reqInfo.permission, reqInfo.callback);
                    }

                }
            } else {
                Log.e(TAG, "!!! onRequestPermissionsResultInternal: " + requestCode + ", " + permission + ", " + reqInfo.reqCode + ", " + reqInfo.permission);
            }
        }
    }

    // 3.3. 권한 거부 후, 다시 요청 가능한 경우 호출됨.
    // 3.3.1. Retry 클릭 -> 권한요청 다이얼로그 대화상자 열기, Cancel 클릭 -> 미허용 처리.
    // 3.3.2. 상태에 따라, onRequestPermissionsResult() 처리.
    private void requestPermissionCommonDenyWay(final String permissionStr, final PermissionCallback callback) {
        // Unlike the other two dialogs, this one is built on getActivity(), the fragment's host,
        // instead of the Unity activity.
        DescInfo descInfo = getDescriptionInfo(permissionStr);
        if (null == descInfo)
            return;

        // 권한 target 설명 다이얼로그 대화상자 표시!
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(descInfo.denyTitle)
                .setMessage(descInfo.denyContent)
                .setPositiveButton(descInfo.denyBtnRequest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each retry registers a new code; the entry for the earlier code has
                        // already been removed.
                        ReqInfo reqInfo = SetupRequestInfo(permissionStr, callback);
                        String[] perms = new String[1];
                        perms[0] = permissionStr; // e.g. "android.permission.CAMERA"
                        requestPermissions(perms, reqInfo.reqCode);
                    }
                })
                .setNegativeButton(descInfo.denyBtnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel -> 해당 permission 미허용 처리!
                        callback.OnPermissionResult(false);
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    // 처리된 다음, Activity 앱복귀 후.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are ignored, and the outcome comes from the permission's state on
        // return.
        onActivityResultInternal(requestCode);
    }

    /**
     * Takes the first entry with the code, removes it, and answers with hasPermission. For
     * example, if the user enables the camera in settings and returns, the callback gets true.
     */
    private void onActivityResultInternal(int requestCode) {
        ReqInfo reqFound = null;

        for (int i = 0; i < _reqInfos.size(); i++) {
            ReqInfo reqInfo = _reqInfos.get(i);
            if (reqInfo.reqCode == requestCode) {
                reqFound = reqInfo;
                break;
            }
        }

        if (reqFound != null) {
            _reqInfos.remove(reqFound);

            // 설정화면에서 복귀 후, hasPermission()로 현재 허용상태를 확인한다.
            boolean doPermissionGranted = hasPermission(reqFound.permission);

            reqFound.callback.OnPermissionResult(doPermissionGranted);

        } else {
            // Codes that this manager never issued, or that were already handled, end here.
            Log.e(TAG, "!!! onActivityResultInternal not found: " + requestCode);
        }
    }

    // requestPermission()전에, 다이얼로그 문구 데이터 등록
    public void setupPermissionInfo(String permission, String jsonInfo) {
        // All eleven keys must be present as strings. A missing key or a non-string value throws,
        // the exception is printed, and nothing is stored, so any earlier entry for the permission
        // stays.
        try {
            JSONObject jobj = new JSONObject(jsonInfo);

            DescInfo descInfo = new DescInfo();
            descInfo.initTitle = (String) jobj.get("initTitle");
            descInfo.initContent = (String) jobj.get("initContent");
            descInfo.initButton = (String) jobj.get("initButton");

            descInfo.denyTitle = (String) jobj.get("denyTitle");
            descInfo.denyContent = (String) jobj.get("denyContent");
            descInfo.denyBtnCancel = (String) jobj.get("denyBtnCancel");
            descInfo.denyBtnRequest = (String) jobj.get("denyBtnRequest");

            descInfo.settingTitle = (String) jobj.get("settingTitle");
            descInfo.settingContent = (String) jobj.get("settingContent");
            descInfo.settingBtnCancel = (String) jobj.get("settingBtnCancel");
            descInfo.settingBtnGo = (String) jobj.get("settingBtnGo");

            _descInfoMap.put(permission, descInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isNotification(String permission) {
        // Exact, case-sensitive match; a null permission throws NullPointerException here.
        return permission.equals(PERMISSION_NOTIFICATION);
    }
}
