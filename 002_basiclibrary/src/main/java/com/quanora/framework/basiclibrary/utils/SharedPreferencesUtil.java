/*
 * Reads and writes single values in a named private preferences file. The typed getter or putter
 * is chosen by the Java type of the default value on read, and of the value itself on write.
 * Reading with another type than was written reaches the platform getter, which throws
 * ClassCastException on the mismatch.
 */
package com.quanora.framework.basiclibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写，值的类型由默认值（读）或值本身（写）决定
 */
public class SharedPreferencesUtil {

	/**
	 * 读取值，类型同默认值（String、Integer、Long、Float、Boolean）；其它类型的默认值按 String 读取
	 */
	public static Object getValue(Context context, String fileName, String key, Object defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		}
		// A null default reads a String with a null fallback. Any other object becomes its text,
		// so a Double 1.5 becomes the default "1.5".
		return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
	}

	/**
	 * 保存值，按值的类型存（String、Integer、Long、Float、Boolean），其它按 String 存；null 删除该键
	 */
	public static void setValue(Context context, String fileName, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		// A null value removes the key, so a later getValue returns the caller's default.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		// commit writes synchronously before returning; its success flag is not checked.
		editor.commit();
	}
}
