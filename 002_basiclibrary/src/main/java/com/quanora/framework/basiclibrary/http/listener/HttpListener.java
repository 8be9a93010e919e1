package com.quanora.framework.basiclibrary.http.listener;

import com.quanora.framework.basiclibrary.http.HttpRequest;

/**
 * 请求开始和结束监听
 */
public interface HttpListener extends HttpSimpleListener {

	/**
	 * 请求开始
	 */
	void onHttpBegin(HttpRequest request);
}
