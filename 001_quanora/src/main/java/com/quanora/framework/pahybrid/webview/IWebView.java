/*
 * Operations a hybrid web view exposes to the framework: loading and history moves, destroyed
 * state, the user-agent suffix, plugin registration and lookup, and callJS overloads that deliver
 * callback results to page scripts.
 */
package com.quanora.framework.pahybrid.webview;

import android.webkit.WebBackForwardList;

import com.quanora.framework.pahybrid.entity.PluginInfo;

import org.json.JSONObject;

public interface IWebView {
    void loadUrl(String url);

    WebBackForwardList copyBackForwardList();

    void destroy();

    boolean isDestroy();

    void goBack();

    boolean isLoad();

    void setLoad(boolean isLoad);

    void initWebView();

    String getUserAgentStringNeedAdd();

    /**
     * In BaseWebView, referer and data become the arguments of the page function named
     * functionName.
     */
    void onBack(String referer, String data, String functionName);

    /**
     * 调用JS trigger 的入口
     */
    void callJsTrigger();

    boolean canGoBackOrForward(int steps);

    void goBackOrForward(int steps);

    void callJS(String id, String data);

    void callJS(String id, String data, String errorCode);

    void callJS(String callbackId, JSONObject jsonObject);

    void callJS(String callbackId, Object[] args);

    void callJS(int code, String callbackId, Object[] args);

    PluginInfo getPluginInfo(String pluginName);

    void addPlugins();
}
