/*
 * Base class for one HTTP call. It holds the URL, method, parameters, headers, timeouts, retry
 * count, handler, listener and caller data in settable fields. Subclasses supply the first level,
 * the type, the lifecycle hooks and createErrorResponse, which HttpCore uses for every failure.
 * The same-request list gathers the equal requests that HttpConnector merged into this one while
 * it was queued.
 */
package com.quanora.framework.basiclibrary.http;

import android.os.Handler;

import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 请求基类。HttpCore 依次调用 isComplete、onPreExecute()、onPreExecute(conn)、onDoingExecute(conn)、
 * onPostExecute(boolean)；equals 相同的请求在排队时合并到 getSameRequestList()
 */
public abstract class HttpRequest {

	protected String mUrl;

	/**
	 * 一级优先级，数值小的先执行
	 */
	protected int mFirstLevel = 3;

	/**
	 * Null here means GET when connect builds the connection.
	 */
	private String mRequestMethod;

	/**
	 * Null unless it is passed to the three-argument constructor or to setHandler.
	 */
	private Handler mHandler;

	private HttpSimpleListener mHttpListener;

	//调用者附带的数据
	private Object mData;

	//请求体：String、HashMap<String,String> 或 byte[]
	private Object mParamData;

	private HashMap<String, Object> mHeaderMap;

	//合并进来的相同请求
	private final List<HttpRequest> mSameRequestList = new ArrayList<HttpRequest>();

	/**
	 * In milliseconds (15 s by default); connect casts the value to int for HttpURLConnection.
	 */
	private long mConnectTimeOut = 15 * 1000L;

	private long mReadTimeOut = 15 * 1000L;

	//失败（连接或超时）时最多执行的次数
	private int mRepeatCount = 3;

	public HttpRequest(String url, String requestMethod) {
		mUrl = url;
		mRequestMethod = requestMethod;
	}

	public HttpRequest(String url, Handler handler, String requestMethod) {
		this(url, requestMethod);
		mHandler = handler;
	}

	public abstract int getFirstLevel();

	/**
	 * 1 接口请求，2 下载，3 上传
	 */
	public abstract int getRequestType();

	/**
	 * 连接之前执行，返回非 null 时直接作为结果，不再联网
	 */
	public abstract HttpResponse onPreExecute() throws Exception;

	/**
	 * 连接建立之后、发送之前执行（如设置 Range）
	 */
	public abstract void onPreExecute(HttpURLConnection httpURLConnection) throws Exception;

	/**
	 * 服务器返回 200/206 时读取结果
	 */
	public abstract HttpResponse onDoingExecute(HttpURLConnection httpURLConnection) throws Exception;

	/**
	 * 请求结束
	 * @param isSuccess 是否成功
	 */
	public abstract void onPostExecute(boolean isSuccess);

	/**
	 * HttpCore calls this with state 1, 101, 102 or 103 and with this request, and reads the
	 * returned response's state code directly.
	 */
	public abstract HttpResponse createErrorResponse(int errorCode, HttpRequest httpRequest);

	/**
	 * 请求参数是否完整
	 */
	public boolean isComplete() {
		// Returns true by default; a subclass that returns false makes HttpCore post an error
		// without connecting.
		return true;
	}

	/**
	 * Can be overridden to build the data at send time, for example a byte array body; connect
	 * calls it once per attempt.
	 */
	public Object getParamData() throws Exception {
		return mParamData;
	}

	public void setParamData(String paramData) {
		mParamData = paramData;
	}

	public void setParamData(HashMap<String, String> paramData) {
		mParamData = paramData;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getRequestMethod() {
		return mRequestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		mRequestMethod = requestMethod;
	}

	public HashMap<String, Object> getHeaderMap() {
		return mHeaderMap;
	}

	public void setHeaderMap(HashMap<String, Object> headerMap) {
		mHeaderMap = headerMap;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public HttpSimpleListener getHttpListener() {
		return mHttpListener;
	}

	public void setHttpListener(HttpSimpleListener httpListener) {
		mHttpListener = httpListener;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<HttpRequest> getSameRequestList() {
		return mSameRequestList;
	}

	public long getConnectTimeOut() {
		return mConnectTimeOut;
	}

	public void setConnectTimeOut(long connectTimeOut) {
		mConnectTimeOut = connectTimeOut;
	}

	public long getReadTimeOut() {
		return mReadTimeOut;
	}

	public void setReadTimeOut(long readTimeOut) {
		mReadTimeOut = readTimeOut;
	}

	public int getRepeatCount() {
		return mRepeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		mRepeatCount = repeatCount;
	}
}
