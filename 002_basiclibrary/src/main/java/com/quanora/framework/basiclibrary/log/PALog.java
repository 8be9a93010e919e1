/*
 * Thin wrappers over android.util.Log that drop every message while the public flag
 * IS_SECURITY_LOG is true. The flag is read on each call, so changing it at run time takes effect
 * at once.
 */
package com.quanora.framework.basiclibrary.log;

import android.util.Log;

/**
 * 日志工具，IS_SECURITY_LOG 为 true 时不输出任何日志（安全模式）
 */
public class PALog {

	/**
	 * true: 安全模式，日志关闭；false: 输出日志
	 */
	public static boolean IS_SECURITY_LOG = false;

	public static void v(String tag, String msg) {
		if (!IS_SECURITY_LOG) {
			// String.valueOf turns a null message into the text "null" before it reaches Log.
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (!IS_SECURITY_LOG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (!IS_SECURITY_LOG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (!IS_SECURITY_LOG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (!IS_SECURITY_LOG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
