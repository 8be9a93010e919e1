/*
 * Builds javascript: URLs that call PAHybridKit.invokeCallback in the page with a callback id, the
 * literal true and the arguments as a single JSON array. The two encodeJs overloads differ only in
 * how the id is written: the first leaves numeric ids bare, and the second always quotes the id.
 */
package com.quanora.framework.basiclibrary.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * call h5 需要调用的参数进行封装,主要是回调方法进行参数处理并调用回调方法
 */
public class ParamEncoder {
	private static final String PROTOCOL = "javascript:";
	private static final String JS_CALL_PREFIX = PROTOCOL + "PAHybridKit.invokeCallback(";
	private static final String JS_PARAMETERS_SPILT = ",";
	private static final String JS_CALL_SUFFIX = ")";
	private static final String KEEP_CALLBACK_PARAM = ",true";

	/**
	 * 拼接调用回调方法的js语句
	 * @param callbackId
	 * @param args
	 * @return
	 */
	public static String encodeJs(String callbackId, Object[] args) {

		String jsCallbackParams = toJsParamString(args);

		StringBuilder sb = new StringBuilder();
        // Example: encodeJs("7", {"ok", 1}) gives
        // javascript:PAHybridKit.invokeCallback(7,true,["ok",1]).
        sb.append(JS_CALL_PREFIX).append(toJsCallbackId(callbackId)).append(KEEP_CALLBACK_PARAM).append(JS_PARAMETERS_SPILT)
		.append(jsCallbackParams).append(JS_CALL_SUFFIX);

		return sb.toString();
	}

	/**
	 * 数字形式的回调id原样输出，其余按js字符串字面量输出
	 */
	private static String toJsCallbackId(String callbackId) {
		// Matches only an optional minus followed by digits. "-12" stays bare, while "1.5" or " 3"
		// is quoted. A null id becomes the quoted string "null", not the JavaScript null.
		if (callbackId != null && callbackId.matches("-?\\d+")) {
			return callbackId;
		}
		return JSONObject.quote(callbackId == null ? "null" : callbackId);
	}

	/**
	 * 将object[]数组解封装成json字符串
	 * @param args
	 * @return
	 */
	public static String toJsParamString(Object[] args) {
		JSONArray jsonArray = new JSONArray();

		// args must be non-null, because the for-each loop throws NullPointerException on null.
		for (Object object : args) {
            jsonArray.put(object);
		}
		return jsonArray.toString();
	}

	/**
	 * 拼接调用回调方法的js语句，回调id以字符串形式传入
	 */
	public static String encodeJs(int callType, String callbackId, Object[] args) {

		String jsCallbackParams = toJsParamString(args);
		StringBuilder sb = new StringBuilder();
		// callType is never read. Here the id is always quoted, so "7" is written as "7" in
		// quotes.
		sb.append(JS_CALL_PREFIX).append(JSONObject.quote(callbackId == null ? "null" : callbackId)).append(KEEP_CALLBACK_PARAM)
				.append(JS_PARAMETERS_SPILT).append(jsCallbackParams).append(JS_CALL_SUFFIX);
		return sb.toString();
	}

}
