/*
 * Passes the page to the framework BaseWebView, with null as its second constructor argument.
 */
package com.quanora.iloanlib.platform.web;

import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.IWebPage;

/**
 * SDK 的 WebView 基类
 */
public class IloanBaseWebView extends BaseWebView {

	public IloanBaseWebView(IWebPage webPage) {
		super(webPage, null);
	}
}
