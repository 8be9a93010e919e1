/*
 * WebView for the SDK pages; it differs from its base class only in its client, an
 * IloanWebViewClient created with this view.
 */
package com.quanora.iloanlib.platform.web;

import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.client.BaseWebViewClient;

/**
 * SDK 页面使用的 WebView: 加载超时、出错时显示重试页
 */
public class IloanWebView extends IloanBaseWebView {

	public IloanWebView(IWebPage webPage) {
		super(webPage);
	}

	@Override
	protected BaseWebViewClient initWebViewClient() {
		return new IloanWebViewClient(this);
	}
}
