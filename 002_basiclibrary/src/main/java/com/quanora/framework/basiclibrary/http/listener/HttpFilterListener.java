/*
 * Two hooks for a global filter, one at request begin and one at finish, read through
 * HttpConnector.getHttpFilterListener.
 */
package com.quanora.framework.basiclibrary.http.listener;

import com.quanora.framework.basiclibrary.http.HttpRequest;

/**
 * 全局过滤，在通知监听之前处理请求（如缓存）
 */
public interface HttpFilterListener {

	void onBeginFilter(HttpRequest request);

	void onFinishFilter(HttpRequest request);
}
