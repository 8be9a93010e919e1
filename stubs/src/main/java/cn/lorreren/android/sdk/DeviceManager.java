package cn.lorreren.android.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for the closed device-fingerprint SDK: the fingerprint is built from plain device facts.
 */
public class DeviceManager {

	private static String deviceInfo;

	public static void init(Context context) {
		deviceInfo = null;
	}

	public static synchronized String getDeviceInfo(Context context) {
		if (deviceInfo == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + androidId;
		}
		return deviceInfo;
	}

	public static void finishDeviceInfo() {
		deviceInfo = null;
	}
}
