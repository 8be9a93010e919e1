/*
 * Null-tolerant wrappers around org.json lookups and a quote escaper for JSON text. Each getter
 * first requires a non-null object and a non-empty key, then calls the matching JSONObject getter.
 * A JSONException is turned into a fallback value after printing the stack trace: null for strings
 * and arrays, -1 for ints.
 */
package com.quanora.framework.basiclibrary.utils;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static final String TAG = JsonUtils.class.getSimpleName();
	
	/**
	 * 从json数据中获取字符串值
	 * @param jsonObject jsondata根节点
	 * @param key 元素名称
	 * @return 值，取不到时返回null
	 */
	public static String getString(JSONObject jsonObject, String key) {
		
		if (jsonObject != null && !TextUtils.isEmpty(key)) {
			try {
				return jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				PALog.i(TAG, "jsonObject中没有这个字段:"+key);
			}
			
		}
		return null;
		
	}
	
	/***
	 * 从json数据中获取int值
	 * @param jsonObject
	 * @param key
	 * @return 值，取不到时返回-1
	 */
	public static int getInt(JSONObject jsonObject, String key){
		
		if(jsonObject != null && !TextUtils.isEmpty(key)){
			try {
				// The fallback -1 cannot be told apart from a field that really holds -1, so
				// callers needing that value must check for the key themselves.
				return jsonObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
				
				PALog.i(TAG, "jsonObject中没有这个字段:"+key);
				
				return -1;
			}
		}
		
		return -1;
		
	}
	
	/***
	 * 从json数据中获取json数组数据
	 * @param jsonObject
	 * @param key
	 * @return 数组，取不到时返回null
	 */
 	public static JSONArray getJsonArray(JSONObject jsonObject, String key) {

		if (jsonObject != null && !TextUtils.isEmpty(key)) {
			JSONArray jsonArray = null;
			try {
				jsonArray = jsonObject.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
				PALog.w(TAG, "json解析找不到" + key);
			}

			// Stays null when the lookup threw, so a missing key and a non-array value both return
			// null.
			return jsonArray;
		}
		
		return null;
	}
 	
	/**
	 * 进行字符串的转义处理
	 * @param jsonString
	 * @return
	 */
	public static String escapeJsonString(String jsonString) {
		// 先转义反斜杠，再转义单引号，避免单引号的转义符被再次转义
		jsonString = jsonString.replaceAll("\\\\", "\\\\\\\\");
		// Input must be non-null, since replaceAll on null throws NullPointerException. Example:
		// a\b'c becomes a\\b\'c, with the backslash doubled and the quote prefixed once.
		jsonString = jsonString.replaceAll("\\'", "\\\\'");

		return jsonString;

	}
}
