/*
 * Runs one request to completion on the calling thread. It checks completeness, lets onPreExecute
 * supply a result without networking, posts the begin callback, connects with retries, and follows
 * the continuation requests of successful responses. It then posts the finish callback and calls
 * onPostExecute. connect builds the query string or the body from the parameter data, applies
 * headers and timeouts, and maps 200/206 to onDoingExecute, 404 to 103 and every other code to 1.
 * init can turn HTTPS checks off for all connections; connect then installs a socket factory and a
 * hostname verifier that accept any peer.
 */
package com.quanora.framework.basiclibrary.http;

import android.content.Context;

import com.quanora.framework.basiclibrary.log.PALog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 执行一个请求：检查、onPreExecute() 捷径、开始回调、联网（重试）、继续请求（分块上传）、结束回调
 */
public class HttpCore {

	private final static String TAG = HttpCore.class.getSimpleName();


	//是否校验 https 证书和主机名
	private static boolean sVerifyHttps = true;

	/**
	 * Built by trustAll on its first call and shared by every later connection; trustAll's class
	 * lock guards it.
	 */
	private static SSLSocketFactory sTrustAllFactory;

	/**
	 * Stores the HTTPS flag, which every connect made after this call reads.
	 */
	public static void init(Context context, boolean verifyHttps) {
		sVerifyHttps = verifyHttps;
	}

	/**
	 * 同步执行请求，回调监听后返回结果
	 */
	public static HttpResponse excuteHttp(HttpRequest httpRequest) {
		// An incomplete request never connects; it gets the error callback and that result is
		// returned directly.
		if (!httpRequest.isComplete()) {
			return HttpThread.postHttpError(httpRequest);
		}
		HttpResponse response;
		try {
			//如有缓存等结果，不再联网
			response = httpRequest.onPreExecute();
			if (response == null) {
				// The begin callback is posted only when the network is really used, so a result
				// from onPreExecute finishes without a begin.
				HttpThread.postHttpBegin(httpRequest);
				response = doHttp(httpRequest);
			}
		} catch (Exception e) {
			// Any exception from onPreExecute or doHttp ends in the error callback; onPostExecute
			// is not called on this path.
			PALog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " excuteHttp 请求前处理失败:" + e);
			return HttpThread.postHttpError(httpRequest);
		}
		// Success is read before the finish callback, so any nonzero state, including 6 for a
		// partial download, leads to onPostExecute(false).
		boolean success = response.getStateCode() == 0;
		try {
			HttpThread.postHttpFinish(httpRequest, response);
		} catch (HttpOperateException e) {
			// A listener failure in the finish callback is only logged, so onPostExecute still
			// runs and the response is still returned.
			PALog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " excuteHttp 结束回调出错:" + e.getCause());
		}
		httpRequest.onPostExecute(success);
		return response;
	}

	/**
	 * 联网执行，结果带继续请求时接着执行它（分块上传的下一步）
	 */
	private static HttpResponse doHttp(HttpRequest httpRequest) throws Exception {
		// Each pass sends one request; a state-0 response that carries a continuation, such as the
		// next step of a chunked upload, makes that continuation current, until an error or a
		// response without one.
		HttpRequest current = httpRequest;
		while (true) {
			HttpResponse response = connectWithRetry(current);
			HttpRequest next = response.getContinueRequest();
			if (response.getStateCode() != 0 || next == null) {
				return response;
			}
			current = next;
			// Each continuation gets its own onPreExecute; a non-null result there ends the chain
			// with that result and skips its connection.
			HttpResponse preResponse = current.onPreExecute();
			if (preResponse != null) {
				return preResponse;
			}
		}
	}

	/**
	 * 连接错误（101）和超时（102）时重试，共执行 getRepeatCount() 次（至少一次）
	 */
	private static HttpResponse connectWithRetry(HttpRequest request) {
		// A value of 0 or below still gives one attempt; with the default 3, two timeouts followed
		// by a success return the success.
		int count = Math.max(1, request.getRepeatCount());
		HttpResponse response = null;
		for (int i = 0; i < count; i++) {
			try {
				return connect(request);
			} catch (MalformedURLException e) {
				// Malformed URLs and response-processing errors return at once, because a retry
				// cannot change them; only timeouts and I/O errors go round the loop again.
				PALog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 地址错误 " + request.getUrl() + " " + e);
				return request.createErrorResponse(1, request);
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is caught before its parent IOException, so timeouts get
				// 102 instead of 101.
				PALog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 连接超时 " + request.getUrl() + " " + e);
				response = request.createErrorResponse(102, request);
			} catch (IOException e) {
				PALog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 连接错误 " + request.getUrl() + " " + e);
				response = request.createErrorResponse(101, request);
			} catch (Exception e) {
				PALog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 处理返回数据出错 " + request.getUrl() + " " + e);
				return request.createErrorResponse(1, request);
			}
		}
		// After the last failed attempt, that attempt's error response is returned.
		return response;
	}

	private static HttpResponse connect(HttpRequest request) throws Exception {
		// A null method means GET; upper-casing makes "post" behave like "POST".
		String method = request.getRequestMethod() == null ? "GET" : request.getRequestMethod().toUpperCase();
		Object paramData = request.getParamData();
		// Every method other than GET and HEAD sends its parameters as a body.
		boolean hasBody = !"GET".equals(method) && !"HEAD".equals(method);
		String url = request.getUrl();
		// For GET and HEAD, map or string parameters become the query string, joined with & when
		// the URL already has a query; url a?x=1 with map {y=2} gives a?x=1&y=2. Byte array
		// parameters are not sent for these methods.
		if (!hasBody && (paramData instanceof Map || paramData instanceof String)) {
			//GET 的参数放在地址后
			String query = paramData instanceof Map ? formEncode((Map<?, ?>) paramData) : (String) paramData;
			if (query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// With verification off, HTTPS connections accept any certificate and any host name.
			if (!sVerifyHttps && conn instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) conn);
			}
			conn.setRequestMethod(method);
			// Timeouts are in milliseconds and are cast from long to int.
			conn.setConnectTimeout((int) request.getConnectTimeOut());
			conn.setReadTimeout((int) request.getReadTimeOut());
			conn.setUseCaches(false);
			Map<String, Object> headerMap = request.getHeaderMap();
			if (headerMap != null) {
				for (Map.Entry<String, Object> header : headerMap.entrySet()) {
					conn.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
				}
			}
			// Runs after the stored headers are set, so the subclass can add or override headers,
			// such as a Range header, before the body is written.
			request.onPreExecute(conn);

			byte[] body = null;
			// Byte arrays are sent raw; maps are form-encoded as UTF-8 and get a form Content-Type
			// unless one is already set; any other non-null object is sent as its UTF-8 string.
			if (hasBody && paramData instanceof byte[]) {
				body = (byte[]) paramData;
			} else if (hasBody && paramData instanceof Map) {
				body = formEncode((Map<?, ?>) paramData).getBytes("UTF-8");
				if (conn.getRequestProperty("Content-Type") == null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
			} else if (hasBody && paramData != null) {
				body = String.valueOf(paramData).getBytes("UTF-8");
			}
			if (body != null) {
				conn.setDoOutput(true);
				// Fixed-length streaming sends a Content-Length and keeps the connection from
				// buffering the whole body.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			// getResponseCode sends the request, if it has not been sent yet, and reads the
			// status.
			int code = conn.getResponseCode();
			PALog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " " + method + " " + url + " -> " + code);
			// Only 200 and 206 go to onDoingExecute, which reads the stream and builds the result.
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				return request.onDoingExecute(conn);
			} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				return request.createErrorResponse(103, request);
			}
			return request.createErrorResponse(1, request);
		} finally {
			// Disconnect runs on every path, including when onDoingExecute throws, so
			// onDoingExecute has to finish reading before it returns.
			conn.disconnect();
		}
	}

	/**
	 * Joins URL-encoded key=value pairs with & in the map's iteration order; null keys or values
	 * become the text "null". An empty map gives an empty string, and connect then appends
	 * nothing.
	 */
	private static String formEncode(Map<?, ?> map) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * 不校验证书和主机名（init 时 verifyHttps 为 false）
	 */
	private static synchronized void trustAll(HttpsURLConnection conn) throws Exception {
		// The accept-all factory is built only once; because the method is synchronized,
		// concurrent first calls cannot build two.
		if (sTrustAllFactory == null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			sTrustAllFactory = sslContext.getSocketFactory();
		}
		conn.setSSLSocketFactory(sTrustAllFactory);
		// A new verifier, created for each connection, that returns true for every host.
		conn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
