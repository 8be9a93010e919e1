/*
 * Contract for a page hosting a BaseWebView, which uses its activity as context, its plugin
 * factory for injection and its page info for URL bookkeeping.
 */
package com.quanora.framework.pahybrid.webview;

import android.app.Activity;

import com.quanora.framework.pahybrid.entity.PageJumpInfo;
import com.quanora.framework.pahybrid.entity.WebPageInfo;
import com.quanora.framework.pahybrid.plugin.IPluginFactory;

public interface IWebPage {
    Activity getActivity();

    BaseWebView getWebView();

    WebPageInfo getWebInfo();

    void openNewPage(PageJumpInfo pageJumpInfo);

    void close();

    IPluginFactory getPluginFactory();

}
