/*
 * Opens the installed APK as a zip at the app's source path and looks for any entry under
 * lib/arm64-v8a/ ending in .so.
 */
package com.quanora.iloanlib.platform.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 模块更新json相关的判断
 */
public class UpdateJsonUtil {

	/**
	 * 应用安装包中是否带有64位(arm64-v8a)的so库
	 */
	public static boolean checkArm64soFile(Context context) {
		ZipFile apk = null;
		try {
			apk = new ZipFile(context.getApplicationInfo().sourceDir);
			Enumeration<? extends ZipEntry> entries = apk.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith("lib/arm64-v8a/") && name.endsWith(".so")) {
					// Returning from inside the try still runs the finally block, so the archive
					// is closed on a match too.
					return true;
				}
			}
		} catch (IOException e) {
			// An IOException while opening or reading the archive is printed and the method falls
			// through to false.
			e.printStackTrace();
		} finally {
			if (apk != null) {
				try {
					apk.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
