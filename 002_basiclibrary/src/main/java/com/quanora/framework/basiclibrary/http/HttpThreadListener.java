package com.quanora.framework.basiclibrary.http;

/**
 * Work source for HttpThread, which locks on this object around getHttpRequest and requestWait.
 */
interface HttpThreadListener {

	/**
	 * 没有请求时，阻塞等待
	 * @param httpThread 等待的线程
	 */
	public void requestWait(HttpThread httpThread);

	/**
	 * 获取下一个请求
	 * @return 请求
	 */
	public HttpRequest getHttpRequest();

	/**
	 * 完成请求
	 */
	public void finishHttpRequest(HttpRequest httpRequest);
}
