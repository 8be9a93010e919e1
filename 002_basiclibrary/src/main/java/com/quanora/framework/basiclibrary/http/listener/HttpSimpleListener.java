package com.quanora.framework.basiclibrary.http.listener;

import com.quanora.framework.basiclibrary.http.HttpResponse;

/**
 * 请求结束监听
 */
public interface HttpSimpleListener {

	/**
	 * 请求结束（成功或失败，看 HttpResponse 的状态码）
	 */
	void onHttpFinish(HttpResponse response);
}
