/*
 * Wraps the result of an HttpActionRequest as a state code plus an untyped payload, which may be a
 * JSONObject, PAHashMap, String or byte array.
 */
package com.quanora.framework.basiclibrary.http.action;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;

public class HttpActionResponse extends HttpResponse {

	private Object mResponseData;

	protected HttpActionResponse(int stateCode, HttpRequest request) {
		super(stateCode, request);
	}

	protected HttpActionResponse(int stateCode, HttpRequest request, Object responseData) {
		super(stateCode, request);
		mResponseData = responseData;
	}

	@Override
	public HttpResponse createSameResponse(HttpRequest request) {
		// Returns null, so duplicate requests notified by HttpThread.updateHttpFinish receive
		// null.
		return null;
	}


	public Object getResponseData() {
		return mResponseData;
	}

	@Override
	public String toString() {
		// State code 0 marks success. Any other code, including the 1 from postHttpError, prints
		// the failure text without data.
		if (getStateCode() == 0) {
			return "接口请求成功     接口返回数据为:" + mResponseData;
		} else {
			return "接口请求失败";
		}
	}

}
