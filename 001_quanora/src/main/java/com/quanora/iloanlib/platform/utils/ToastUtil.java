package com.quanora.iloanlib.platform.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the SDK screens.
 */
public class ToastUtil {

	/**
	 * 短时提示
	 */
	public static void show(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 */
	public static void showToast(Context context, String msg, int duration) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, duration).show();
	}
}
