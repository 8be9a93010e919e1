/*
 * Builds javascript: URLs that deliver native results back to the page, and hands each one as obj
 * of a what=0 Message to the handler passed to the constructor. The legacy (callback, data[,
 * errorCode]) and JSONObject overloads wrap their arguments into an Object array and funnel into
 * callJS(int, String, Object[]), which encodes through ParamEncoder. callJSDirectly instead
 * assembles its own pageshow trigger script from string arguments.
 */
package com.quanora.framework.pahybrid.webview.jscallback;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.utils.ParamEncoder;

import org.json.JSONObject;

/**
 * PAHybridKit 协议回调类
 */
public class PAHybridKitProtocalCallBack extends BaseJsCallBack {

    private final String TAG = PAHybridKitProtocalCallBack.class.getSimpleName();

    public PAHybridKitProtocalCallBack(Handler handler) {
        super(handler);
    }

    /**
     * 重载old方法 {@link com.quanora.framework.pahybrid.webview.IWebView#callJS(String, String)}
     *
     * @param callback 要回调的JS方法
     * @param data     json结果串
     */
    @Override
    public void callJS(String callback, String data) {
        // Legacy form without an error code: packs [data, null] so the encoder still sees two
        // positional arguments.
        callJS(callback, castOldParameters(data, null));
    }

    /**
     * 重载old方法 {@link com.quanora.framework.pahybrid.webview.IWebView#callJS(String, String, String)}
     *
     * @param callback  要回调的JS方法
     * @param data      json结果串
     * @param errorCode 错误码
     */
    @Override
    public void callJS(String callback, String data, String errorCode) {
        callJS(callback, castOldParameters(data, errorCode));
    }

    @Override
    public void callJS(String apiID, JSONObject parameters) {
        // The JSONObject becomes the single encoded argument.
        Object[] params = new Object[1];
        params[0] = parameters;
        callJS(0, apiID, params);
    }

    /**
     * protocal 向JS返回数据，通过handler
     *
     * @param httpCallType 调用类型，编码时固定按0处理
     * @param apiID        要回调的JS方法
     * @param parameters   参数数组，经ParamEncoder编码
     */
    @Override
    public void callJS(int httpCallType, String apiID, Object[] parameters) {
        // The httpCallType argument is not forwarded, so encoding always uses type 0. A null apiID
        // or a null encoded URL drops the call without sending anything.
        String url = ParamEncoder.encodeJs(0, apiID, parameters);
        if (apiID == null || url == null) {
            return;
        }
        PALog.i(TAG, "callJS:" + url);
        // Obtaining the Message from the handler sets that handler as its target, so sendToTarget
        // queues the script on that handler's thread.
        Message msg = Message.obtain(handler);
        msg.what = 0;
        msg.obj = url;
        msg.sendToTarget();
    }

    /**
     * protocal 向JS返回数据，通过handler
     *
     * @param apiID      要回调的JS方法
     * @param parameters 参数数组
     */
    @Override
    public void callJS(String apiID, Object[] parameters) {
        callJS(0, apiID, parameters);
    }

    private Object[] castOldParameters(String data, String errorCode) {
        // Position 0 carries the data string and position 1 the error code, which stays null for
        // the two-argument legacy call.
        Object[] params = new Object[2];
        params[0] = data;
        params[1] = errorCode;
        return params;
    }

    /**
     * 重载方法，直接触发H5对应方法，写死pageshow
     *
     * @param functionName 方法名，为空时不触发
     * @param args         参数
     */
    @Override
    public void callJSDirectly(String functionName, String... args) {
        if (TextUtils.isEmpty(functionName))
            return;
        String url = null;
        StringBuilder sb = new StringBuilder();
        if (args != null && args.length >= 0) {
            for (int i = 0; i < args.length; i++) {
                // Null or empty arguments become an empty JS string literal ''.
                if (TextUtils.isEmpty(args[i])) {
                    sb.append("''");
                } else {
                    JSONObject json = null;
                    try {
                        // Arguments that parse as a JSON object are inserted unquoted as an object
                        // literal, re-serialized by JSONObject.
                        json = new JSONObject(args[i]);
                    } catch (Exception e) {
                        // 非JSON参数，下面按字符串转义
                    }
                    if (json != null) {
                        sb.append(json.toString());
                    } else {
                        // Backslashes are doubled first so the backslashes added by the later
                        // replacements are not doubled again. Then double and single quotes gain a
                        // backslash, newlines become a literal backslash-n, and carriage returns
                        // are dropped; for example a'b is emitted as 'a\'b'.
                        String escaped = args[i].replaceAll("\\\\", "\\\\\\\\");
                        escaped = escaped.replaceAll("\\\"", "\\\\\\\"");
                        escaped = escaped.replaceAll("\\n", "\\\\n");
                        escaped = escaped.replaceAll("\\r", "");
                        escaped = escaped.replaceAll("\\'", "\\\\\\'");
                        sb.append("'" + escaped + "'");
                    }
                }
                // Appends a comma after every argument except the last; with three arguments,
                // commas follow indices 0 and 1.
                if (i <= args.length - 1 - 1) {
                    sb.append(",");
                }
            }
            url = "javascript:window.PAHybridKit && PAHybridKit.domEvent.trigger(\"pageshow\", " + sb.toString() + ");";
        } else {
            // A null args array triggers pageshow with no extra arguments.
            url = "javascript:window.PAHybridKit && PAHybridKit.domEvent.trigger(\"pageshow\");";
        }

        PALog.i(TAG, "callJS:" + url);
        Message msg = Message.obtain(handler);
        msg.what = 0;
        msg.obj = url;
        msg.sendToTarget();
    }
}
