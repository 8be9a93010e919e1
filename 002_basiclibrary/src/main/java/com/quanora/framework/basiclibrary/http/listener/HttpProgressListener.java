package com.quanora.framework.basiclibrary.http.listener;

import com.quanora.framework.basiclibrary.http.HttpRequest;

/**
 * 请求开始、进度和结束监听
 */
public interface HttpProgressListener extends HttpListener {

	/**
	 * @param percent 百分比 0-100
	 * @param hasReadBytes 已处理的字节数
	 * @param contentLength 总字节数
	 */
	void onProgress(HttpRequest request, float percent, long hasReadBytes, long contentLength);
}
