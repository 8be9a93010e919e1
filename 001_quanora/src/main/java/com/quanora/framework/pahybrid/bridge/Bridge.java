/*
 * Routes calls between web pages and native plugins in both directions. Outgoing calls are encoded
 * by ParamEncoder and loaded into the WebView. Incoming calls arrive as a URL that ParamDecoder
 * splits into protocol, plugin name, function name and parameters, and then a plugin instance is
 * built by reflection and the function is invoked on it. A single eagerly created instance is
 * shared through getInstance.
 */
package com.quanora.framework.pahybrid.bridge;

import android.text.TextUtils;
import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import org.joor.Reflect;
import com.quanora.framework.pahybrid.plugin.manager.PluginClassManager;
import com.quanora.framework.pahybrid.utils.ParamDecoder;
import com.quanora.framework.pahybrid.utils.ParamEncoder;
import com.quanora.framework.pahybrid.webview.BaseWebView;

import java.util.Map;

public class Bridge {

    private static final String TAG = Bridge.class.getSimpleName();

    private static Bridge ourInstance = new Bridge();

    public static synchronized Bridge getInstance() {
        return ourInstance;
    }

    private Bridge() {
    }

    /**
     * A null view or an empty encoding makes this a no-op; otherwise the encoded string is passed
     * to loadUrl.
     */
    public void nativeCallJs(WebView webView, int callType, String callbackId, Object[] args) {
        if (webView == null) {
            return;
        }
        String jsCallData = ParamEncoder.encodeJs(callType, callbackId, args);
        if (!TextUtils.isEmpty(jsCallData)) {
            webView.loadUrl(jsCallData);
        }
    }

    public void jsCallNative(BaseWebView baseWebView, String url) {
        PALog.d(TAG, "URL " + url);
        Map<String, String> map = ParamDecoder.decodeUrl(url);
        String protocolType = map.get(ParamDecoder.PROTOCOL_TYPE);
        // URLs of any other protocol are logged and dropped.
        if (!JsInject.PROTOCOL.equals(protocolType)) {
            PALog.d(TAG, "This protocol is not support.---->" + protocolType);
            return;
        }
        String parameters = map.get(ParamDecoder.PARAMETERS);
        Object[] objects;
        // Absent or empty parameters become an empty argument array, so functions that take no
        // arguments are still invoked.
        if (TextUtils.isEmpty(parameters)) {
            objects = new Object[0];
        } else {
            objects = ParamDecoder.parametersDecode(parameters);
        }
        callNative(baseWebView, map.get(ParamDecoder.PLUGIN_NAME),
                map.get(ParamDecoder.FUNCTION_NAME), objects);
    }

    private void callNative(BaseWebView baseWebView, String pluginName, String functionName,
                            Object[] args) {
        // An unknown plugin name gives no class, and the call is skipped. Each call builds a fresh
        // plugin through jOOR, passing the view's page to its constructor, and then runs
        // functionName with the decoded arguments.
        Class pluginClass = PluginClassManager.getPluginClass(pluginName);
        if (pluginClass == null) {
            return;
        }
        if (baseWebView != null) {
            Reflect.on(pluginClass).create(baseWebView.getWebPage()).call(functionName, args);
        }
    }

    Class[] getClassArray(Object[] args) {
        Class[] classes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            classes[i] = args[i].getClass();
        }
        return classes;
    }

}
