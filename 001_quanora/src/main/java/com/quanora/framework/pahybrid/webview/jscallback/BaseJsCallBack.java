/*
 * Abstract base for sending results back to page scripts. It keeps the handler and declares
 * overloads that subclasses implement: by callback name, by api id with JSON or object arguments,
 * with an HTTP call type, or as a direct function call.
 */
package com.quanora.framework.pahybrid.webview.jscallback;

import android.os.Handler;

import org.json.JSONObject;

/**
 * 向JS回调的基类: 生成 javascript: 脚本, 以消息0交给WebView的handler加载
 */
public abstract class BaseJsCallBack {

    protected Handler handler;

    public BaseJsCallBack(Handler handler) {
        this.handler = handler;
    }

    public abstract void callJS(String callback, String data);

    public abstract void callJS(String callback, String data, String errorCode);

    public abstract void callJS(String apiID, JSONObject parameters);

    public abstract void callJS(int httpCallType, String apiID, Object[] parameters);

    public abstract void callJS(String apiID, Object[] parameters);

    public abstract void callJSDirectly(String functionName, String... args);
}
