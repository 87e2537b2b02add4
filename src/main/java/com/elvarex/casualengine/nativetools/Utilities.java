/*
 * Gives Unity game scripts static access to device state through UnityPlayer.currentActivity:
 * connection type, battery level, free and total storage, the install location, and typed reads
 * and writes of named SharedPreferences files. GetDetailNetworkInfo builds on GetNetworkInfo.
 * GetFreeDiskSpace picks between the external and internal storage queries based on
 * IsInstalledOnSdCard. Every method except IsSDCardEnable and the four storage-size queries reads
 * currentActivity, so the Unity activity must be set before they are called. The only shared state
 * is batteryIntent, which GetBatteryLevel replaces on each call.
 */
package com.elvarex.casualengine.nativetools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Utilities
{
	/**
	 * Codes returned by GetNetworkInfo (0 to 2) and GetDetailNetworkInfo (0, 1, and 3 to 6).
	 * Callers compare results against these values.
	 */
	public static final int NETWORK_TYPE_NONE = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWOKR_TYPE_MOBILE = 2;
	public static final int NETWOKR_TYPE_MOBILE_UNKNOWN = 3;
	public static final int NETWOKR_TYPE_MOBILE_EDGE = 4;
	public static final int NETWOKR_TYPE_MOBILE_3G = 5;
	public static final int NETWOKR_TYPE_MOBILE_4G = 6;


	/**
	 * Holds the last sticky battery broadcast read by GetBatteryLevel. It stays null until that
	 * method first runs.
	 */
	public static Intent batteryIntent;

	/**
	 * Wi-Fi is checked first, so when both Wi-Fi and mobile report CONNECTED the result is
	 * NETWORK_TYPE_WIFI. Any other state, such as CONNECTING, counts as not connected.
	 */
	public static int GetNetworkInfo()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			return NETWORK_TYPE_WIFI;
		}
		else if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			return NETWOKR_TYPE_MOBILE;
		}

		return NETWORK_TYPE_NONE;
	}

	public static int GetDetailNetworkInfo()
	{
		Context appContext = UnityPlayer.currentActivity.getApplicationContext();
		
		int netmode = GetNetworkInfo();

		// GetNetworkInfo only yields 0, 1 or 2, so this branch runs only for a mobile connection
		// and replaces NETWOKR_TYPE_MOBILE with a finer code. Wi-Fi and no connection are returned
		// unchanged, without querying the telephony service.
		if (netmode != NETWORK_TYPE_WIFI && netmode != NETWORK_TYPE_NONE)
		{
			TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = manager.getNetworkType();

			// Maps the radio technology to a generation bucket: for example NETWORK_TYPE_LTE gives
			// 6 and NETWORK_TYPE_HSPAP gives 5. Any code not listed here falls to
			// NETWOKR_TYPE_MOBILE_UNKNOWN (3).
			switch(networkType)
			{
				case TelephonyManager.NETWORK_TYPE_GPRS: // 1
				case TelephonyManager.NETWORK_TYPE_EDGE: // 2
				case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
				case TelephonyManager.NETWORK_TYPE_IDEN: // 11
				case TelephonyManager.NETWORK_TYPE_CDMA: // 4
					netmode = NETWOKR_TYPE_MOBILE_EDGE;
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS: // 3
				case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
				case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
				case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
				case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
				case TelephonyManager.NETWORK_TYPE_HSPA: // 10
				case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
				case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
				case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // 17
					netmode = NETWOKR_TYPE_MOBILE_3G;
					break;

				case TelephonyManager.NETWORK_TYPE_LTE: // 13
					netmode = NETWOKR_TYPE_MOBILE_4G;
					break;

				default:
					netmode = NETWOKR_TYPE_MOBILE_UNKNOWN;
			}
		}

		return netmode;
	}


	public static float GetBatteryLevel()
	{
		Activity appContext = UnityPlayer.currentActivity;

		// A null receiver only reads the sticky battery broadcast. It is read again on every call,
		// so the level follows the device.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryIntent = appContext.registerReceiver(null, ifilter);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// If either extra is missing, the method returns a fixed 0.05 instead of computing a ratio
		// with -1.
		if (level == -1 || scale == -1)
		{
			return 0.05f;
		}

		// The result is a fraction, not a percentage: level 42 with scale 100 gives 0.42.
		return ((float) level / scale);
	}

	/**
	 * Returns megabytes by dividing the byte count by 1048576 (1024 × 1024) with integer division,
	 * so 5,000,000 bytes give 4. If the app is on an SD card that is not mounted, the external
	 * query returns -1, and -1 / 1048576 gives 0.
	 */
	public static long GetFreeDiskSpace()
	{
		long ret;

		if (IsInstalledOnSdCard())
		{
			ret = GetAvailableExternalMemorySize() / 1048576L;
		}
		else
		{
			ret = GetAvailableInternalMemorySize() / 1048576L;
		}

		return ret;
	}

	/**
	 * Always queries the data partition, whatever the install location.
	 */
	public static long GetFreeDiskSpaceInternal() {
		return GetAvailableInternalMemorySize() / 1048576L;
	}

	public static String GetInternalPath()
	{
		return UnityPlayer.currentActivity.getFilesDir().getPath();
	}

	public static boolean IsInstalledOnSdCard() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		boolean isOnSdCard = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Reads the install-location flag from the package's own PackageInfo. The bit being
			// set means the app lives on external storage.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					== ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
				isOnSdCard = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback when the package lookup fails: it guesses from the files directory path,
			// treating /data/ as internal and /mnt/ or /sdcard/ as external. A path matching
			// neither, or any error, leaves the result false.
			try {
				String pkgFolderPath = context.getFilesDir().getAbsolutePath();
				if (pkgFolderPath.startsWith("/data/")) {
					isOnSdCard = false;
				}
				else if (pkgFolderPath.contains("/mnt/") || pkgFolderPath.contains("/sdcard/")) {
					isOnSdCard = true;
				}
			} catch (Throwable t) {
				isOnSdCard = false;
			}
		}

		return isOnSdCard;
	}

	/**
	 * True only for the MEDIA_MOUNTED state. Read-only mounts and every other state count as
	 * absent.
	 */
	public static boolean IsSDCardEnable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Total size in bytes of the primary external storage volume, or -1 when it is not mounted. It
	 * multiplies block size by block count, so 4096 × 1,000,000 gives 4,096,000,000 bytes; long
	 * arithmetic keeps this from overflowing.
	 */
	public static long GetTotalExternalMemorySize()
	{
		// sd卡是否存在
		if (!IsSDCardEnable())
		{
			return -1;
		}
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long blockCount = stat.getBlockCountLong();
		return blockSize * blockCount;
	}

	/**
	 * Same as the total query, but counts only the blocks available to apps.
	 */
	public static long GetAvailableExternalMemorySize()
	{
		// sd卡是否存在
		if (!IsSDCardEnable())
		{
			return -1;
		}
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long blockCount = stat.getAvailableBlocksLong();
		return blockSize * blockCount;
	}

	/**
	 * Internal counterpart of the external total, measured on the data directory. There is no
	 * mount check, so it never returns -1.
	 */
	public static long GetTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long blockCount = stat.getBlockCountLong();
		return blockSize * blockCount;
	}

	/**
	 * Free bytes on the data directory; GetFreeDiskSpace and GetFreeDiskSpaceInternal divide this
	 * into megabytes.
	 */
	public static long GetAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long blockCount = stat.getAvailableBlocksLong();
		return blockSize * blockCount;
	}

	/**
	 * The overload is chosen by the type of defValue. A caller passing an int default for a key
	 * stored as a long therefore reaches the typed getter with the wrong type.
	 */
	static public String GetSharedPreferencesValue(String name, String key, String defValue)
	{
		Activity appContext = UnityPlayer.currentActivity;
		// The named file is opened as private. The contains() check returns defValue for a
		// missing key. A key stored under another type makes the typed getter throw
		// ClassCastException.
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!preferences.contains(key))
		{
			return defValue;
		}

		return preferences.getString(key, defValue);
	}

	/**
	 * Int counterpart; the stored value must have been written as an int.
	 */
	static public int GetSharedPreferencesValue(String name, String key, int defValue)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!preferences.contains(key))
		{
			return defValue;
		}

		return preferences.getInt(key, defValue);
	}

	static public boolean GetSharedPreferencesValue(String name, String key, boolean defValue)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!preferences.contains(key))
		{
			return defValue;
		}

		return preferences.getBoolean(key, defValue);
	}

	/**
	 * A float read does not convert a stored int or long.
	 */
	static public float GetSharedPreferencesValue(String name, String key, float defValue)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!preferences.contains(key))
		{
			return defValue;
		}

		return preferences.getFloat(key, defValue);
	}

	static public long GetSharedPreferencesValue(String name, String key, long defValue)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!preferences.contains(key))
		{
			return defValue;
		}

		return preferences.getLong(key, defValue);
	}

	/**
	 * Each setter writes through an editor, and commit() writes synchronously before returning, so
	 * a getter called right after sees the new value. Writing a key replaces any earlier value
	 * under it, whatever its type, which changes which getter overload can read it.
	 */
	static public void SetSharedPreferencesValue(String name, String key, String value)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Int setter, read back by the int getter overload.
	 */
	static public void SetSharedPreferencesValue(String name, String key, int value)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	static public void SetSharedPreferencesValue(String name, String key, float value)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Boolean setter, read back by the boolean getter overload.
	 */
	static public void SetSharedPreferencesValue(String name, String key, boolean value)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Long setter, read back only by the long getter overload, not the int one.
	 */
	static public void SetSharedPreferencesValue(String name, String key, long value)
	{
		Activity appContext = UnityPlayer.currentActivity;
		SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
