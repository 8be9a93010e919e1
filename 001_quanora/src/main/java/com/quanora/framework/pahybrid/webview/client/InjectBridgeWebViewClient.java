/*
 * Extends the base client so that every resource URL the page loads is also checked for a
 * pahybridkit bridge call, after the base logging and MD5 hook have run. Decoded calls go to
 * Bridge, except the page-ready event, which calls addPlugins on the web view.
 */
package com.quanora.framework.pahybrid.webview.client;

import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.bridge.Bridge;
import com.quanora.framework.pahybrid.utils.ParamDecoder;
import com.quanora.framework.pahybrid.utils.UrlParse;
import com.quanora.framework.pahybrid.webview.BaseWebView;

import java.util.Map;

public class InjectBridgeWebViewClient extends BaseWebViewClient {
    public InjectBridgeWebViewClient(BaseWebView baseWebView) {
        super(baseWebView);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        PALog.d(TAG,"URL---->"+url);
        super.onLoadResource(view, url);
        handleLoadResource(url);
    }

    public void handleLoadResource(String loadUrl) {
        String protocol = UrlParse.getProtocol(loadUrl);
        // URLs whose scheme UrlParse treats as standard are ignored; custom schemes other than
        // pahybridkit are logged and dropped.
        if (!UrlParse.isStandardProtocol(protocol)) {
            Map<String, String> protocolMap = ParamDecoder.decodeUrl(loadUrl);
            String protocolType = protocolMap.get(ParamDecoder.PROTOCOL_TYPE);
            if (!"pahybridkit".equals(protocolType)) {
                PALog.d(TAG, "This protocol is not support.---->" + protocolType);
                return;
            }
            String pluginName = protocolMap.get(ParamDecoder.PLUGIN_NAME);
            String methodName = protocolMap.get(ParamDecoder.FUNCTION_NAME);
            if ("event.domEvent".equals(pluginName) && "onPAHybridKitJSReady".equals(methodName)) {
                baseWebView.addPlugins();
            } else {
                Bridge.getInstance().jsCallNative(baseWebView, loadUrl);
            }
        }
    }

}
