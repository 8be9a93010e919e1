/*
 * The result of one request: a state code, the request it answers, and an optional continuation
 * that HttpCore sends next when the state is 0.
 */
package com.quanora.framework.basiclibrary.http;

/**
 * 请求结果。状态码：0 成功，1 服务器错误，4 存储空间不足，6 部分下载，
 * 101 网络连接错误，102 连接超时，103 地址不存在
 */
public abstract class HttpResponse {

	private final int mStateCode;

	private final HttpRequest mHttpRequest;

	//需要继续执行的请求（如分块上传的下一步）
	private HttpRequest mContinueRequest;

	/**
	 * This form leaves the continuation null, which ends HttpCore's chain of requests.
	 */
	public HttpResponse(int stateCode, HttpRequest request) {
		mStateCode = stateCode;
		mHttpRequest = request;
	}

	public HttpResponse(int stateCode, HttpRequest request, HttpRequest continueRequest) {
		this(stateCode, request);
		mContinueRequest = continueRequest;
	}

	public int getStateCode() {
		return mStateCode;
	}

	public HttpRequest getHttpRequest() {
		return mHttpRequest;
	}

	public HttpRequest getContinueRequest() {
		return mContinueRequest;
	}

	/**
	 * 为合并的相同请求生成结果
	 */
	public abstract HttpResponse createSameResponse(HttpRequest request);
}
