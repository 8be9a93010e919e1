/*
 * Runs a worker thread that keeps pulling HttpRequest objects from its HttpThreadListener, waits
 * inside that listener when none is queued, and hands each request to HttpCore.excuteHttp before
 * reporting it finished. The static helpers send callbacks to a request's listener and to every
 * request in its same-request list. postHttpBegin and postHttpFinish first run the global
 * HttpFilterListener, and postUploadProgress first computes a percentage. Each update method posts
 * to the request's Handler when one is set, and otherwise calls the listener on the current
 * thread, wrapping callback exceptions in HttpOperateException.
 */
package com.quanora.framework.basiclibrary.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quanora.framework.basiclibrary.http.listener.HttpFilterListener;
import com.quanora.framework.basiclibrary.http.listener.HttpListener;
import com.quanora.framework.basiclibrary.http.listener.HttpProgressListener;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;

import java.util.List;

public class HttpThread extends Thread {

	private final static String TAG = HttpThread.class.getSimpleName();

	/**
	 * This object is both the source of requests and the monitor that run() locks, so fetching a
	 * request and entering the wait happen as one step for anyone else locking the same object.
	 */
	private HttpThreadListener mHttpThreadListener;

	/**
	 * True while the loop has found no request and is parked in requestWait; set back to false as
	 * soon as a request is taken.
	 */
	private boolean isWaitForWorking = false;

	private boolean isVerifyHttps;

	private Context context;

	private HttpRequest mHttpRequest;

	public HttpThread(HttpThreadListener httpThreadListener) {
		mHttpThreadListener = httpThreadListener;
	}

	@Override
	public void run() {
		PALog.i(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + "  开始运行!! ");
		// The loop never exits; after each request it goes back to the listener for the next one.
		while (true) {
			//获取次级线程里线性安全
			//分开写为防止代码错误时，exception影响isWaitForWorking
			synchronized (mHttpThreadListener) {
				mHttpRequest = mHttpThreadListener.getHttpRequest();
				if (mHttpRequest == null) {
					//如果请求为空，次级线程进入等待
					//表示没有任务
					isWaitForWorking = true;
					//等待任务
					mHttpThreadListener.requestWait(HttpThread.this);
					// When requestWait returns, the loop checks the queue again instead of
					// assuming a request has arrived.
					continue;
				}
				isWaitForWorking = false;
			}

			//开始运行
			HttpCore.excuteHttp(mHttpRequest);

			//请求完成，释放内存
			mHttpThreadListener.finishHttpRequest(mHttpRequest);
			// Clearing the field keeps the finished request from staying reachable while the
			// thread waits.
			mHttpRequest = null;
		}
	}

	public boolean isWaitForWorking() {
		return isWaitForWorking;
	}

	public static HttpResponse postHttpError(HttpRequest httpRequest) {
		// Every failure reported this way uses error code 1. Finish callbacks run before
		// onPostExecute(false), and a HttpOperateException from them is rethrown unchecked, so
		// onPostExecute is skipped in that case.
		HttpResponse response = httpRequest.createErrorResponse(1, httpRequest);
		//监听 回调请求前 ，发生异常处理
		try {
			postHttpFinish(httpRequest, response);
		} catch (HttpOperateException e) {
			e.printStackTrace();
			//如果回调监听还健在异常只能崩溃了
			throw new RuntimeException("崩溃了");
		}
		//任务完成
		httpRequest.onPostExecute(false);
		return response;
	}

	/**
	 * 任务开始监听 并且执行一些操作
	 */
	protected static void postHttpBegin(HttpRequest httpRequest) throws HttpOperateException {
		//任务开始  过滤
		HttpFilterListener httpFilter = HttpConnector.getHttpFilterListener();
		if (httpFilter != null) {
			//开始处理一些请求 如 缓存
			httpFilter.onBeginFilter(httpRequest);
		}
		//更新请求开始
		updateHttpBegin(httpRequest);
		//更新 相同的请求
		List<HttpRequest> sameRequestList = httpRequest.getSameRequestList();
		// getSameRequestList must return a non-null list, because size() is called on it. Each
		// duplicate request gets its own begin callback through its own listener and handler.
		for (int i = 0; i < sameRequestList.size(); i++) {
			PALog.w(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + " postHttpBegin 累加监听回调");
			updateHttpBegin(sameRequestList.get(i));
		}
	}

	protected static void updateHttpBegin(final HttpRequest httpRequest) throws HttpOperateException {
		PALog.i(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + "  开始监听回调  URL:" + httpRequest.getUrl());
		//只要是监听 都是CLASS HttpListener
		if (httpRequest.getHttpListener() instanceof HttpListener) {
			Handler handler = httpRequest.getHandler();

			HttpListener httpLinstener = (HttpListener) httpRequest.getHttpListener();
			// With a handler, onHttpBegin runs later on the handler's thread, so its exceptions
			// are not turned into HttpOperateException here; only the direct call below is
			// wrapped.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						httpLinstener.onHttpBegin(httpRequest);
					}
				});
			} else {
				try {
					httpLinstener.onHttpBegin(httpRequest);
				} catch (Exception e) {
					throw new HttpOperateException(e);
				}
			}

		}
	}

	/**
	 * 任务结束 监听是否有执行
	 */
	public static void postHttpFinish(HttpRequest httpRequest, HttpResponse httpResponse) throws HttpOperateException {
		//任务开始  过滤
		HttpFilterListener httpFilter = HttpConnector.getHttpFilterListener();
		if (httpFilter != null) {
			//处理缓存内容
			httpFilter.onFinishFilter(httpRequest);

		}
		//更新请求开始
		updateHttpFinish(httpRequest, httpResponse, false);
		//更新 相同的请求
		List<HttpRequest> sameRequestList = httpRequest.getSameRequestList();
		for (int i = 0; i < sameRequestList.size(); i++) {
			PALog.w(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + "  postHttpFinish 累加监听回调");
			// The true flag makes each duplicate receive httpResponse.createSameResponse for its
			// own request instead of the shared response object.
			updateHttpFinish(sameRequestList.get(i), httpResponse, true);
		}
	}

	public static void updateHttpFinish(final HttpRequest httpRequest, final HttpResponse httpResponse,
										final boolean isSameRequest) throws HttpOperateException {
		PALog.d(TAG, "httpFrame  "
				+ httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName()
				+ "  结束监听回调  httpResponse:" + httpResponse.toString());
		//只处理 HttpSimpleListener 类型的监听
		if (httpRequest.getHttpListener() instanceof HttpSimpleListener) {
			Handler handler = httpRequest.getHandler();
			final HttpSimpleListener httpLinstener = httpRequest.getHttpListener();
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isSameRequest) {
							httpLinstener.onHttpFinish(httpResponse.createSameResponse(httpRequest));
						} else {
							httpLinstener.onHttpFinish(httpResponse);
						}
					}
				});

			} else {
				try {
					// 如果当前监听是在主线程 新开线程处理监听
					if (Looper.getMainLooper() == Looper.myLooper()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (isSameRequest) {
									httpLinstener.onHttpFinish(httpResponse.createSameResponse(httpRequest));
								} else {
									httpLinstener.onHttpFinish(httpResponse);
								}
							}
						}).start();
					} else {
						// 非主线程时直接在当前线程回调
						if (isSameRequest) {
							httpLinstener.onHttpFinish(httpResponse.createSameResponse(httpRequest));
						} else {
							httpLinstener.onHttpFinish(httpResponse);
						}
					}

				} catch (Exception e) {
					throw new HttpOperateException(e);
				}
			}
		}
	}

	public static void postUploadProgress(HttpRequest httpRequest, final long hasReadBytes, final long fileContentLength) throws HttpOperateException {
		//上传文件
		if (fileContentLength > 0) {
			// The float cast comes first, so the division is not an integer division; for example,
			// 512 of 2048 bytes gives 0.25 * 100 = 25.0.
			float percent = (float) hasReadBytes / fileContentLength * 100;

			//通知更新显示请求的数值进度
			updateUploadProgress(httpRequest, percent, hasReadBytes, fileContentLength);
			//更新 相同的请求
			List<HttpRequest> sameRequestList = httpRequest.getSameRequestList();
			for (int i = 0; i < sameRequestList.size(); i++) {
				PALog.w(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + "  postUploadProgress 累加监听回调");
				updateUploadProgress(sameRequestList.get(i), percent, hasReadBytes, fileContentLength);
			}
		}
	}

	public static void updateUploadProgress(final HttpRequest httpRequest, final float percent, final long hasReadBytes, final long fileContentLength) throws HttpOperateException {
		PALog.d(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + " 进度监听回调  Length:" + hasReadBytes + "  sumLength:" + fileContentLength);
		// Only listeners that implement HttpProgressListener get progress; other listener types
		// are skipped silently.
		if (httpRequest.getHttpListener() instanceof HttpProgressListener) {
			Handler handler = httpRequest.getHandler();
			final HttpProgressListener httpLinstener = (HttpProgressListener) httpRequest.getHttpListener();
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						//上传百分比
						httpLinstener.onProgress(httpRequest, percent, hasReadBytes, fileContentLength);
					}
				});
			} else {
				try {
					//上传百分比
					httpLinstener.onProgress(httpRequest, percent, hasReadBytes, fileContentLength);
				} catch (Exception e) {
					throw new HttpOperateException(e);
				}
			}
		}
	}

	public HttpThreadListener getHttpThreadListener() {
		return mHttpThreadListener;
	}

}
