/*
 * Declares the navigation calls that page script can make through a plugin: opening a page in a
 * new view, replacing the current page, going back, and loading a page with parameters. Subclasses
 * supply the behaviour and receive the page through the constructor chain.
 */
package com.quanora.framework.pahybrid.plugin.absPlugins;

import android.webkit.JavascriptInterface;

import com.quanora.framework.pahybrid.webview.IWebPage;

/**
 * 跳转插件类
 *
 */
public abstract class AbsJumpPlugin extends AbsBasePlugin {
    public AbsJumpPlugin(IWebPage webPage) {
        super(webPage);
    }

    @JavascriptInterface
    public abstract void forwardToNewPage(String pageName, String params,
                                          String argsDesc, String animType, String callBack);

    @JavascriptInterface
    public abstract void forwardInCurPage(String pageName, String params,
                                          String argsDesc, String animType, String callBack);

    @JavascriptInterface
    public abstract void back(String pageName, String animType, String params,
                              String callback);

    @JavascriptInterface
    public abstract void loadPage(String pageName, String param);
}
