/*
 * Builds javascript: URLs that call PAHybridKit.invokeCallback with a callback id, the literal
 * true and the arguments serialized as one JSON array.
 */
package com.quanora.framework.pahybrid.utils;

import org.json.JSONArray;

public class ParamEncoder {

    private static final String PROTOCOL = "javascript:";
    private static final String JS_CALL_PREFIX = PROTOCOL + "PAHybridKit.invokeCallback(";
    private static final String JS_PARAMETERS_SPILT = ",";
    private static final String JS_CALL_SUFFIX = ")";
    private static final String KEEP_CALLBACK_PARAM = JS_PARAMETERS_SPILT + "true";

    /**
     * 生成回调脚本, callbackId 不加引号
     */
    public static String encodeJs(String callbackId, Object[] args) {
        // For id 7 and args {"ok", 1}, this yields
        // javascript:PAHybridKit.invokeCallback(7,true,["ok",1]). The id is inserted raw, so it
        // must already be valid script.
        String paramString = toJsParamString(args);
        return new StringBuilder().append(JS_CALL_PREFIX)
                .append(callbackId).append(KEEP_CALLBACK_PARAM)
                .append(JS_PARAMETERS_SPILT)
                .append(paramString)
                .append(JS_CALL_SUFFIX).toString();
    }

    public static String toJsParamString(Object[] args) {
        JSONArray jsonArray = new JSONArray();
        // args must not be null, since the loop would throw; an empty array serializes as [].
        for (Object object : args) {
            jsonArray.put(object);
        }
        return jsonArray.toString();
    }

    /**
     * 生成回调脚本, callbackId 以字符串形式传入
     */
    public static String encodeJs(int callType, String callbackId, Object[] args) {

        String paramString = toJsParamString(args);
        // Same output, except the id is wrapped in double quotes, e.g.
        // invokeCallback("cb1",true,[...]). Quotes inside the id are not escaped.
        return new StringBuilder().append(JS_CALL_PREFIX).append("\"").append(callbackId).append("\"").append(KEEP_CALLBACK_PARAM)
                .append(JS_PARAMETERS_SPILT).append(paramString).append(JS_CALL_SUFFIX).toString();
    }
}
