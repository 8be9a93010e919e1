/*
 * Serves as the Chrome client for a BaseWebView and uses JavaScript prompt() calls as a channel
 * from page script into native code. onJsPrompt checks the prompt's default value first. A default
 * value starting with pahybridkit is decoded and sent either to the bridge or, for the page-ready
 * event, to plugin setup on the web view. Otherwise a message starting with call is parsed and
 * invoked by reflection through the InvokeNativeForCallProtocol registry this client holds.
 * Plugins must be registered with addJavascriptInterfaceSafe before a matching call message
 * arrives.
 */
package com.quanora.framework.pahybrid.webview.client;

import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.bridge.Bridge;
import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.utils.ParamDecoder;
import com.quanora.framework.pahybrid.utils.UrlParse;
import com.quanora.framework.pahybrid.webview.BaseWebView;

import java.util.Map;

public class BaseWebChromeClient extends WebChromeClient {

    private final String TAG = BaseWebChromeClient.class.getName();

    private BaseWebView baseWebView;

    public BaseWebChromeClient(BaseWebView baseWebView) {
        this.baseWebView = baseWebView;
    }


    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the requested size, so a request for 5 MB sets the quota to 10 MB; the
        // current quota is not consulted.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

    /**
     * getInstance builds a new object on each call, so this client owns a registry of its own and
     * plugins added through another instance are not seen here.
     */
    private InvokeNativeForCallProtocol invokeNativeForCallProtocol = InvokeNativeForCallProtocol.getInstance();

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        PALog.i(TAG, "h5调用native的onJsPrompt方法， 传入的url是:" + url + " 传入的message是:" + message);
        // A prompt carrying both a pahybridkit default value and a call message takes this first
        // branch. Returning true after confirm() marks the prompt as handled, so no dialog is
        // shown; the result of handleLoadResource is not used.
        if (isCustomProtocol(defaultValue)) {
            handleLoadResource(defaultValue);
            result.confirm();
            return true;
        } else if (isCallProtocol(message)) {
            // The string callNative returns becomes the prompt() result seen by the page.
            result.confirm(invokeNativeForCallProtocol.callNative(view, message));
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public boolean handleLoadResource(String loadUrl) {
        String protocol = UrlParse.getProtocol(loadUrl);
        // Only URLs whose scheme UrlParse does not report as standard are decoded; any other URL
        // returns false.
        if (!UrlParse.isStandardProtocol(protocol)) {
            Map<String, String> protocolMap = ParamDecoder.decodeUrl(loadUrl);
            String protocolType = protocolMap.get(ParamDecoder.PROTOCOL_TYPE);
            if (!"pahybridkit".equals(protocolType)) {
                PALog.d(TAG, "This protocol is not support.---->" + protocolType);
                return false;
            }
            String pluginName = protocolMap.get(ParamDecoder.PLUGIN_NAME);
            String methodName = protocolMap.get(ParamDecoder.FUNCTION_NAME);
            // The ready event raised by the page's script triggers plugin setup on the web view
            // instead of a bridge call.
            if ("event.domEvent".equals(pluginName) && "onPAHybridKitJSReady".equals(methodName)) {
                baseWebView.addDynamicPlugins();
            } else {
                jsCallNative(baseWebView, loadUrl);
            }
            return true;
        }
        return false;
    }


    public void jsCallNative(BaseWebView baseWebView, String loadUrl) {
        Bridge.getInstance().jsCallNative(baseWebView, loadUrl);
    }

    /**
     * 新增对象的描述
     *
     * @param object             对象
     * @param interfaceName      对象被js索引的别名
     */
    public void addJavascriptInterfaceSafe(IPlugin object, String interfaceName) {
        invokeNativeForCallProtocol.addJavascriptInterfaceSafe(object, interfaceName);
    }

    private boolean isCustomProtocol(String defaultValue) {
        if (TextUtils.isEmpty(defaultValue)) {
            return false;
        }
        return defaultValue.startsWith("pahybridkit");
    }

    private boolean isCallProtocol(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        return message.startsWith("call");
    }
}
