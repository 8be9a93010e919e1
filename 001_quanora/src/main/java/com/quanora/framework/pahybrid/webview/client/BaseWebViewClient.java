/*
 * Serves as the base WebViewClient for BaseWebView pages. It logs each loaded resource and, when
 * the isCheckFileMD5 config is true, passes the URL to ModulesScaner. After a page finishes, it
 * turns automatic image loading back on. It also records the URL on WebManager's top web page, but
 * only if that page owns the finishing view.
 */
package com.quanora.framework.pahybrid.webview.client;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.manager.WebManager;

public class BaseWebViewClient extends WebViewClient {

    /**
     * Taken from the runtime class, so subclasses log under their own simple name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected BaseWebView baseWebView;
    public static final String NO_WIFI_HTML = "file:///android_asset/noWifi.html";

    public BaseWebViewClient(BaseWebView baseWebView) {
        this.baseWebView = baseWebView;
    }

    /**
     * The empty bodies replace the base handling of unhandled key and input events with no action.
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

    }

    @Override
    public void onUnhandledInputEvent(WebView view, InputEvent event) {

    }

    @Override
    public void onLoadResource(WebView view, String url) {
        PALog.d("BaseWebViewClient","URL---->"+url);
        super.onLoadResource(view, url);
        // The config value is compared without regard to case, so TRUE also enables the check;
        // null or any other value skips it.
        if("true".equalsIgnoreCase(PAConfig.getConfig("isCheckFileMD5"))){
           ModulesScaner.getInstance().onLoadResource(url);
        }
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String data = "你好，没找到页面，ffffff！";
        PALog.d("onReceivedError", "errorCode " + errorCode + "description " + description + "failingUrl " + failingUrl);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        updateCurShowingUrl(view, url);
    }

    private void updateCurShowingUrl(WebView view, String url) {
        IWebPage topWebPage = WebManager.getInstance().getTopWebPage();
        // Views are compared by reference, so a page in another WebView, or no top page, leaves
        // the stored URL unchanged.
        boolean isMyWebView = topWebPage != null && topWebPage.getWebView() == view;
        if (isMyWebView) {
            topWebPage.getWebInfo().setUrlShowing(url);
        }
    }
}
