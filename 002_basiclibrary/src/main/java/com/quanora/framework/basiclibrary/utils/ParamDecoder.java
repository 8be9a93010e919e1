/*
 * Decodes bridge URLs of the form protocol:module:function:args into a map keyed by the public
 * constants. The URL is split on colons and each piece is URL-decoded as UTF-8 before anything is
 * stored. parametersDecode then turns the JSON-array argument text into an Object array. Short
 * URLs, decode failures and malformed JSON do not throw; they give an empty map or an empty array.
 */
package com.quanora.framework.basiclibrary.utils;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 将h5返回的参数进行解码封装成对象
 */
public class ParamDecoder {
	private static final String TAG = ParamDecoder.class.getName();

	/**
	 * These strings are the keys of the map returned by decodeUrl. PARAMETERS_SPILT is passed to
	 * split, so it is read as a regular expression.
	 */
	public static String PROTOCOL_TYPE = "protocolType";
	public static String MODULE_NAME = "moduleName";
	public static String FUNCTION_NAME = "functionName";
	public static String PARAMETERS_SPILT = ":";
	public static String PARAMETERS = "parameters";
	private static final String ENCODER_TYPE_UTF_8 = "utf-8";

	/**
	 * 解析url
	 * "HybirdJS:ModuleName:FunctionName:JSONArgs"
	 * @param url
	 * @return
	 */
	public static Map<String, String> decodeUrl(String url) {
		Map<String, String> map = new HashMap<String, String>();

		if (TextUtils.isEmpty(url)) {
			return map;
		}

		// split drops trailing empty strings. For example, "a:b::" gives only two pieces, so the
		// check below returns an empty map.
		String[] sourceStrArray = url.split(PARAMETERS_SPILT);

		if (sourceStrArray.length < 3) {
			return map;
		}

		try {
			// Every segment is decoded before any put, so a decode failure leaves the map empty.
			// Malformed % escapes throw IllegalArgumentException, which is caught with the rest.
			String[] decodedArray = arrayUrlDecode(sourceStrArray);

			map.put(PROTOCOL_TYPE, decodedArray[0]);
			map.put(MODULE_NAME, decodedArray[1]);
			map.put(FUNCTION_NAME, getFunctionName(decodedArray[2]));

			// Pieces after the fourth are ignored. Example: "H:M:f:[1]" stores "[1]" under
			// PARAMETERS.
			if (decodedArray.length >= 4) {
				map.put(PARAMETERS, decodedArray[3]);
			}

		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
			PALog.d(TAG, "URL decode failed!");
		}

		return map;
	}

	/**
	 * 获取函数名，去除参数列表
	 * @param funcString
	 * @return
	 */
	public static String getFunctionName(String funcString) {
		System.out.println("getFunctionName--> " + funcString);
		// decodeUrl splits before decoding, so a colon reaching this method can only come from a
		// %3A escape. Example: "f%3Ax" decodes to "f:x", which yields "f".
		int parameterStartIndex = funcString.indexOf(':');
		if (parameterStartIndex >= 0) {
			return funcString.substring(0, parameterStartIndex);
		} else {
			return funcString;
		}
	}

	/**
	 * json参数解封装
	 * @param parameters
	 * @return
	 */
	public static Object[] parametersDecode(String parameters) {
		JSONArray jsonArray;
		try {
			// Text that cannot be parsed is treated as an empty array, so the caller gets zero
			// arguments instead of an exception.
			jsonArray = new JSONArray(parameters);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray = new JSONArray();
		}

		Object[] objects = new Object[jsonArray.length()];

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				objects[i] = jsonArray.get(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// If reading any element fails, the whole result becomes empty rather than partly
			// filled.
			objects = new Object[0];
		}

		return objects;

	}

	/**
	 * 批量解码
	 * @param source
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String[] arrayUrlDecode(String[] source) throws UnsupportedEncodingException {
		String[] dest = new String[source.length];

		for (int i = 0; i < source.length; i++) {
			// Each piece is decoded on its own with URLDecoder rules, so '+' becomes a space and a
			// bad % escape throws IllegalArgumentException.
			dest[i] = URLDecoder.decode(source[i], ENCODER_TYPE_UTF_8);
		}

		return dest;
	}
}
