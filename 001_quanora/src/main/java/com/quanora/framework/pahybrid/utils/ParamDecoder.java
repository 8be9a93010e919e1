/*
 * Parses bridge call strings of the form type:plugin:function:parameters into a map keyed by the
 * constants below, URL-decoding each segment. parametersDecode separately turns a JSON array
 * string into an Object array.
 */
package com.quanora.framework.pahybrid.utils;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ParamDecoder {
    private static final String TAG = ParamDecoder.class.getName();
    private static final String ENCODER_TYPE_UTF_8 = "utf-8";
    public static final String PROTOCOL = "pahybridkit";
    public static String PROTOCOL_TYPE = "protocolType";
    public static String PLUGIN_NAME = "pluginName";
    public static String FUNCTION_NAME = "functionName";
    public static String PARAMETERS_SPILT = ":";
    public static String PARAMETERS = "parameters";

    /**
     * 解析URL
     */
    public static Map<String, String> decodeUrl(String url) {
        Map<String, String> map = new HashMap<String, String>();

        if (TextUtils.isEmpty(url)) {
            return map;
        }

        // type:pluginName:methodName:json_encode
        String[] sourceStrArray = url.split(PARAMETERS_SPILT);
        if (sourceStrArray.length < 3) {
            return map;
        }

        try {
            // A malformed percent escape throws IllegalArgumentException before any put, leaving
            // the map empty. For example, "pahybridkit:Dev:info:%5B1%5D" gives type pahybridkit,
            // plugin Dev, function info and parameters [1].
            String[] decodedArray = arrayUrlDecode(sourceStrArray);
            map.put(PROTOCOL_TYPE, decodedArray[0]);
            map.put(PLUGIN_NAME, decodedArray[1]);
            map.put(FUNCTION_NAME, getFunctionName(decodedArray[2]));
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
     * 获取函数名
     *
     * @param funcString   可能会有参数:methodName, methodName::parameters
     */
    public static String getFunctionName(String funcString) {
        System.out.println("getFunctionName--> " + funcString);
        String methodName = funcString;
        // An encoded colon in the function segment becomes a real colon after decoding.
        // "run%3A%3Ax" decodes to "run::x", and the name is cut to "run".
        int index = funcString.indexOf(':');
        if (index >= 0) {
            methodName = funcString.substring(0, index);
        }
        return methodName;
    }


    /**
     * 参数解析
     */
    public static Object[] parametersDecode(String parameters) {
        JSONArray jsonArray;
        try {
            // Invalid JSON falls back to an empty array, giving a zero-length result rather than
            // an error.
            jsonArray = new JSONArray(parameters);
        } catch (JSONException e1) {
            e1.printStackTrace();
            jsonArray = new JSONArray();
        }
        Object[] objects = new Object[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Elements are stored as org.json returns them: JSONObject, JSONArray, String,
                // numbers, booleans or JSONObject.NULL.
                objects[i] = jsonArray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
                return new Object[0];
            }
        }
        return objects;
    }

    private static String[] arrayUrlDecode(String[] source) throws UnsupportedEncodingException {
        String[] dest = new String[source.length];
        for (int i = 0; i < source.length; i++) {
            dest[i] = URLDecoder.decode(source[i], ENCODER_TYPE_UTF_8);
        }

        return dest;
    }


}
