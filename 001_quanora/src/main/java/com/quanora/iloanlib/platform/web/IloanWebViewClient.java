package com.quanora.iloanlib.platform.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.client.BaseWebViewClient;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.PAConfigUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IloanWebViewClient extends BaseWebViewClient {
	private static final String TAG = IloanWebViewClient.class.getSimpleName();
	
	/**
	 * The URL to retry. It is set on each non-retry page start and on each load error.
	 */
	private String failUrl;
	/**
	 * One scheduler thread, shared by every client, runs the load timeouts; at most one timeout
	 * per client is pending, held in scheduledFuture.
	 */
	private static ScheduledExecutorService scheExecutorService = Executors.newSingleThreadScheduledExecutor();  
	private ScheduledFuture<?> scheduledFuture;
	/**
	 * Seconds.
	 */
	private static final int DELAY_TIME = 30;
	
	public IloanWebViewClient(BaseWebView baseWebView) {
		super(baseWebView);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		PALog.i(TAG, "onPageStarted:" + url);
		// 重试的时候不开启定时任务
		if (NO_WIFI_HTML.equals(url)) {
			return ;
		}
		
		failUrl = url;
		// Only these four prefix spellings start a timer. Other schemes, such as file or
		// javascript, do not.
		if(url!=null&&(url.startsWith("Http://")||url.startsWith("Https://")||url.startsWith("http://")||url.startsWith("https://"))){
			// Cancelling the pending task restarts the 30-second window for the new navigation, so
			// an older timeout cannot fire on it.
			if (scheduledFuture != null) {
				scheduledFuture.cancel(true);
				scheduledFuture = null;
				PALog.i(TAG, "清除之前没有执行的任务");
			}

			PALog.i(TAG, "开启定是任务");
			scheduledFuture = scheExecutorService.schedule(new Runnable() {

				public void run() {
					PALog.i(TAG, "定时任务执行");
					// The task runs on the scheduler thread. Posting moves the WebView calls onto
					// the view's thread.
					view.post(new Runnable() {
						@Override
						public void run() {
							closeLoading(view);

						}
					});
				}
			}, DELAY_TIME, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Cancelling stops the load on any SSL error, and no retry page is shown for it.
		handler.cancel(); 
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		PALog.i(TAG, "onPageFinished:" + url);
		super.onPageFinished(view, url);

		// In online H5 mode, only pages whose URL lacks the base URL close the progress dialog.
		// Otherwise any http(s) page does.
		if(PAConfigUtil.isOnlineForH5()){
			if(url.indexOf(PAConfigUtil.getBaseUrl()) < 0){
				CustomDialogFactory.closeProcessDialog();
			}
		}else{
			if(url.startsWith("Http://")||url.startsWith("Https://")||url.startsWith("http://")||url.startsWith("https://")){
				CustomDialogFactory.closeProcessDialog();
			}
		}
		
		if(url==null){
			return;
		}
		// 重试页面不取消定时任务
		if (NO_WIFI_HTML.equals(url)) {
			return ;
		}
		// The page finished in time, so its timeout is dropped.
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
			scheduledFuture = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		PALog.i(TAG, "onReceivedError:" + failingUrl);
		failUrl = failingUrl;
		closeLoading(view);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//重试操作
		if(url.equals("local://redo")){
			if(!TextUtils.isEmpty(failUrl)){
				view.loadUrl(failUrl);
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	private void closeLoading(WebView view){
		CustomDialogFactory.closeProcessDialog();
		if (view != null) {
			view.stopLoading();
			// Clearing the body first hides partly loaded content before the retry page appears.
			view.loadUrl("javascript:document.body.innerHTML=\"\"");
			view.loadUrl(NO_WIFI_HTML);
		}
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
			scheduledFuture = null;
		}
	}

}
