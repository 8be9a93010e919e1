/*
 * Adds nothing of its own: it builds the PAHybridKit protocol callback with the given handler.
 */
package com.quanora.framework.pahybrid.webview.jscallback;

import android.os.Handler;

/**
 * BaseWebView 使用的回调, 即 PAHybridKit 协议回调
 */
public class CallProtocalCallBack extends PAHybridKitProtocalCallBack {

    public CallProtocalCallBack(Handler handler) {
        super(handler);
    }
}
