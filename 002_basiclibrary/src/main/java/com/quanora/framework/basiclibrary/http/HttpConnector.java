/*
 * Queues asynchronous requests for a pool of daemon worker threads, which is started on the first
 * request, and runs synchronous requests in place through HttpCore. addRequest either merges a
 * request into an equal request that is still waiting, or inserts it by first level and wakes one
 * waiting thread. Workers take requests through getHttpRequest and block in requestWait; both rely
 * on this object's monitor. finishHttpRequest empties a request's merged list once its callbacks
 * are done.
 */
package com.quanora.framework.basiclibrary.http;

import com.quanora.framework.basiclibrary.http.listener.HttpFilterListener;
import com.quanora.framework.basiclibrary.log.PALog;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求入口。异步请求按一级优先级（getFirstLevel，小的先执行）排队，由固定数量的 HttpThread 执行；
 * 与排队中的请求 equals 的请求合并到它的 getSameRequestList()，一起得到回调。
 * 等待和取请求都在本对象的锁上（HttpThread 的约定）。
 */
public class HttpConnector implements HttpThreadListener {

	private final static String TAG = HttpConnector.class.getSimpleName();

	/**
	 * 执行异步请求的线程数
	 */
	static final int THREAD_COUNT = 3;

	/**
	 * The single instance behind every static entry point, so all queue operations use the same
	 * monitor.
	 */
	private static final HttpConnector sConnector = new HttpConnector();

	private static HttpFilterListener sHttpFilterListener;

	//等待执行的请求，按一级优先级排序
	private final List<HttpRequest> mWaitList = new ArrayList<HttpRequest>();

	private final List<HttpThread> mThreads = new ArrayList<HttpThread>();

	private HttpConnector() {
	}

	/**
	 * 异步请求，结果通过请求的监听返回
	 */
	public static void sendHttpRequest(HttpRequest httpRequest) {
		sConnector.addRequest(httpRequest);
	}

	/**
	 * 同步请求，在当前线程执行并返回结果（监听同样回调）
	 */
	public static HttpResponse sendSynHttpRequest(HttpRequest httpRequest) {
		return HttpCore.excuteHttp(httpRequest);
	}

	/**
	 * @return 全局过滤，未设置时为 null
	 */
	public static HttpFilterListener getHttpFilterListener() {
		return sHttpFilterListener;
	}

	private synchronized void addRequest(HttpRequest httpRequest) {
		// Threads are created on the first call only; as daemons, they do not keep the process
		// alive while they wait.
		if (mThreads.isEmpty()) {
			for (int i = 0; i < THREAD_COUNT; i++) {
				HttpThread thread = new HttpThread(this);
				thread.setName("HttpThread-" + i);
				thread.setDaemon(true);
				mThreads.add(thread);
				thread.start();
			}
		}
		//相同的请求合并，不再单独执行
		for (HttpRequest waiting : mWaitList) {
			// Only requests still waiting can absorb a duplicate; a request already taken by a
			// thread no longer matches, so an equal request sent later is queued on its own.
			if (waiting.equals(httpRequest)) {
				PALog.i(TAG, "httpFrame  " + httpRequest.getClass().getSimpleName() + " 合并到相同的请求 URL:" + waiting.getUrl());
				waiting.getSameRequestList().add(httpRequest);
				return;
			}
		}
		int index = mWaitList.size();
		// Steps back past entries with a larger first level, so the new request lands after all
		// equal levels and keeps FIFO order within a level; with levels [1,3,3,5], a new 3 is
		// inserted at index 3.
		while (index > 0 && mWaitList.get(index - 1).getFirstLevel() > httpRequest.getFirstLevel()) {
			index--;
		}
		mWaitList.add(index, httpRequest);
		// Wakes one waiting worker; notify requires this monitor, which the synchronized method
		// holds.
		notify();
	}

	@Override
	public void requestWait(HttpThread httpThread) {
		//调用时已持有本对象的锁
		try {
			// An interrupt is only logged, and the method returns just as it would after a notify.
			wait();
		} catch (InterruptedException e) {
			PALog.w(TAG, "httpFrame  threadName:" + httpThread.getName() + " 等待被中断");
		}
	}

	@Override
	public synchronized HttpRequest getHttpRequest() {
		// The head has the smallest first level; null is returned when nothing is waiting.
		return mWaitList.isEmpty() ? null : mWaitList.remove(0);
	}

	@Override
	public void finishHttpRequest(HttpRequest httpRequest) {
		//合并的请求已回调，释放
		httpRequest.getSameRequestList().clear();
	}
}
