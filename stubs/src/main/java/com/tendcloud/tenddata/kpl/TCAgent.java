package com.tendcloud.tenddata.kpl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the closed TalkingData analytics SDK (TCAgent): events are written to the log, and
 * the device id is a random id kept in the app's preferences, so it is stable and never null.
 */
public class TCAgent {

	private static final String TAG = "TCAgent";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void init(Context context, String appId, String channel) {
		Log.i(TAG, "init " + appId + " " + channel);
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static synchronized String getDeviceId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("tcagent_stub", Context.MODE_PRIVATE);
		String id = sp.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null, null);
	}

	public static void onEvent(Context context, String eventId, String label) {
		onEvent(context, eventId, label, null);
	}

	public static void onEvent(Context context, String eventId, String label, Map<String, Object> kv) {
		Log.i(TAG, "event " + eventId + " " + label + " " + kv);
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}
