/*
 * Single no-argument callback; implementations do their follow-up work in after.
 */
package com.quanora.framework.pahybrid.webview.manager;

/**
 * 模块页面打开之后的回调
 */
public interface ForwardListener {
    void after();
}
