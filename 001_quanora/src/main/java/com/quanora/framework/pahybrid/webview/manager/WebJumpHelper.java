/*
 * Drives navigation between hybrid web pages using static state shared by all callers. Back
 * navigation asks WebManager for a BackAction, closes the pages it names from the top of the
 * record stack, then steps the new top WebView back through its history. A referer and data string
 * cached by cacheReferAndData are consumed once by onBack, which also fires the page's stored
 * onBack JS callback. forwardModule throttles repeat opens, then on a pool thread checks the local
 * module database and update frequency and runs a module update when needed. It finally navigates
 * on the UI thread through forward.
 */
package com.quanora.framework.pahybrid.webview.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.ThreadPoolManager;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.BackAction;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.PageJumpInfo;
import com.quanora.framework.pahybrid.manager.GlobalDialog;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.Task;
import com.quanora.framework.pahybrid.manager.TaskManager;
import com.quanora.framework.pahybrid.manager.update.ModuleResourceUpdater;
import com.quanora.framework.pahybrid.manager.update.UpdateFrequencyMgr;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.framework.pahybrid.utils.PreferenceUtils;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.IWebView;

import java.util.List;

/***
 * 上下页面跳转
 */
public class WebJumpHelper {

    private static final String TAG = "WebJumpHelper";
    // 页面跳转传值
    private static String urlBackStart;
    /**
     * Payload passed to the onBack JS callback; cacheReferAndData normalizes it to empty rather
     * than null.
     */
    private static String data = "";
    // 模块： 1hour
    private static final int AN_HOUR_INCLUDE_SECS_TIME_PRD_ENVIRONMENTAL = 3600;
    private static final int AN_HOUR_INCLUDE_SECS_TIME_OTHER_ENVIRONMENTAL = 1 * 60;

    /**
     * 返回上一页
     *
     * @param backTo
     */
    public static void back(PageJumpInfo backTo) {
        if (backTo == null) {
            return;
        }
        String mid = backTo.getMid();
        String url = backTo.getAbsoluteUrl();

        PALog.i(TAG, "调用back方法，mid＝" + mid + ", url=" + url);
        // Inside getBackSteps, an empty mid resolves to the top page's mid, and an empty url
        // selects a mid-only lookup.
        BackAction backAction = WebManager.getInstance().getBackSteps(mid, url);
        PALog.i(TAG, "根据mid和url，计算得到：" + backAction.toString());

        back(backAction);
    }

    private static void back(BackAction backAction) {
        PALog.i(TAG, "根据返回操作backAction执行返回");
        List<WebRecord> list = WebManager.getInstance().getRecords();
        // Nothing happens when no page is recorded.
        if (list == null || list.isEmpty() || backAction == null) {
            return;
        }

        int backSteps = backAction.backSteps;

        // 先执行关闭后定制webview操作
        int closeNum = backAction.actionCloseWebSteps;
        // Pages are closed before stepping back so that the history move applies to the page left
        // on top. For a BackAction with actionCloseWebSteps 2 and backSteps 3, the top two pages
        // close and the next one calls goBackOrForward(-3).
        WebManager.getInstance().removeTopRecords(closeNum);

        if (backSteps <= 0) {
            return;
        }

        // 再执行webView的返回操作
        WebRecord web = WebManager.getInstance().getTopRecord();
        if (web != null) {
            IWebView mWebview = web.webPage.getWebView();
            // backSteps counts steps backwards, hence the negation; the move is skipped when the
            // history is not that deep, leaving the page where it is.
            if (mWebview.canGoBackOrForward(backSteps * -1)) {
                mWebview.goBackOrForward(backSteps * -1);
            }
        }

    }

    /**
     * 缓存页面跳转参数
     *
     * @param referer
     * @param data
     */
    public static void cacheReferAndData(String referer, String data) {
        // Empty data is stored as an empty string, so onBack never passes null to the JS callback.
        if (TextUtils.isEmpty(data)) {
            WebJumpHelper.data = "";
        } else {
            WebJumpHelper.data = data;
        }

        if (TextUtils.isEmpty(referer)) {
            PALog.w(TAG, "传入的referer错误，空字符串或者空指针");
        }
        // The referer is stored even when empty; onBack then treats it as absent and only clears
        // the cache.
        WebJumpHelper.urlBackStart = referer;
    }

    /**
     * 页面返回回调
     *
     * @param webPage
     */
    public static void onBack(IWebPage webPage) {

        IWebView mWebView = webPage.getWebView();

        String onBackCallback = webPage.getWebInfo().getOnBackCallback();
        // The native onBack and the JS callback fire only when a referer was cached and the page
        // has a WebView.
        if (!TextUtils.isEmpty(urlBackStart) && mWebView != null) {
            PALog.d(TAG, "baseWebActivity调用>>>>>" + "onBack(" + urlBackStart + "," + data
                    + "," + "onBack" + ")");
            mWebView.onBack("", "", "onBack");
            if (!TextUtils.isEmpty(onBackCallback)) {
                mWebView.callJS(onBackCallback, data);
                // Clearing the stored callback makes it fire at most once for each forward call
                // that set it.
                webPage.getWebInfo().setOnBackCallback("");
            }
        }

        // The cache is cleared on every call, whether or not anything fired, so a cached referer
        // applies to one back event only.
        urlBackStart = "";
        data = "";
    }

    /**
     * 浏览器跳转
     *
     * @param forwardTo
     */
    public static void forward(IWebPage webPage, PageJumpInfo forwardTo) {
        if (forwardTo == null) {
            return;
        }
        // The target's onBack callback is stored on the current page before navigating, so a later
        // onBack on this page can call it; a null or empty value means no callback fires.
        webPage.getWebInfo().setOnBackCallback(forwardTo.getOnBackCallback());
        if (forwardTo.isOpenWithNewPage()) {
            webPage.openNewPage(forwardTo);
        } else {
            webPage.getWebView().loadUrl(forwardTo.getAbsoluteUrl());
        }
    }

    /**
     * Last module URL accepted by forwardModule and the time in milliseconds it was accepted; both
     * are used to refuse repeats.
     */
    protected static String lastModuleUrl = null;
    protected static long lastModuleUrlTime;

    /**
     * 打开列表模块
     *
     * @param forwardTo
     */
    public static void forwardModule(final IWebPage webPage, final PageJumpInfo forwardTo, final ForwardListener forwardListener) {
        if (webPage == null || forwardTo == null) {
            return;
        }
        // 时间差
        long timegap = System.currentTimeMillis() - lastModuleUrlTime;
        String newModuleUrl = forwardTo.getAbsoluteUrl();
        PALog.i(TAG, "newModuleUrl:" + newModuleUrl + " \n" + "lastModuleUrl:" + lastModuleUrl + "\n" + "timegap:" + timegap);
        // Refuses the open when the URL equals the last accepted one, at any interval, or when 800
        // ms or less have passed since the last accepted open. For example, two different modules
        // tapped 500 ms apart open only the first. A negative gap, as after a clock change, does
        // not block.
        if ((lastModuleUrl != null && lastModuleUrl.equals(newModuleUrl)) || (timegap >= 0 && timegap <= 800)) {
            PALog.e(TAG, "打开的是重复模块页面或者点击间隔太短，不继续打开页面：" + forwardTo.getMid());
            return;
        }
        // Recorded only after the checks pass, so refused attempts do not restart the 800 ms
        // window.
        lastModuleUrlTime = System.currentTimeMillis();
        lastModuleUrl = newModuleUrl;
        final String moduleName = forwardTo.getMid();
        // 如果是外网模块则直接按URL打开
        if (ModulesManager.getInstance().isOuterModule(moduleName)) {
            forwardURL(webPage.getActivity(), webPage, forwardTo, forwardListener);
            return;
        }

        // Database and update work runs on a pool thread; every navigation started from here is
        // posted back to the UI thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Work proceeds only when TaskManager.addTask returns true for this module's key.
                Activity activity = webPage.getActivity();
                // 防止重复点击
                if (TaskManager.getInstance().addTask(Task.DECOMPRESSPREINSTALLED_CHECKMODULEUPGRADE, moduleName)) {
                    // 查询模块信息
                    ModuleInfo module = FinanceDBController.getInstance().getModuleDao().getModule(moduleName);
                    // 库内无此模块,强制检查更新
                    if (module == null) {
                        // A module missing from the database gets a forced update check (check =
                        // true).
                        checkUpdater(activity, webPage, forwardTo, forwardListener, true);
                    } else if (UpdateFrequencyMgr.isTimeContrast(moduleName)) {// 按更新频率检查更新

                        // When UpdateFrequencyMgr.isTimeContrast reports true, a non-forced check
                        // runs; otherwise the module already in the database opens directly.
                        checkUpdater(activity, webPage, forwardTo, forwardListener, false);

                    } else {
                        forwardURL(activity, webPage, forwardTo, forwardListener);
                    }
                }
                // Removal runs on every path through run(), including when addTask returned false.
                TaskManager.getInstance().removeTask(Task.DECOMPRESSPREINSTALLED_CHECKMODULEUPGRADE, forwardTo.getMid());
            }
        });

    }

    private static void checkUpdater(final Activity activity, final IWebPage webPage, final PageJumpInfo forwardTo, final ForwardListener forwardListener, boolean check) {
        // 查询远端服务器模块
        ModuleResourceUpdater moduleResourceUpdater = new ModuleResourceUpdater(activity, forwardTo.getMid());
        // The check flag selects a forced or a frequency-based update. The listener may be called
        // off the UI thread, so views are touched only inside runOnUiThread.
        moduleResourceUpdater.forceCheck(check).checkModulesUpdate(new OnUpdateFinishedListener() {
            @Override
            public void onUpdateFinished(final int code, final String msg, final Object data) {
                // A missing or finishing activity drops the result silently, with no navigation
                // and no toast.
                if (activity == null) {
                    return;
                } else if (activity != null && activity.isFinishing()) {
                    return;
                }


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        GlobalDialog.closeDialog(activity);
                        // Codes 1 and 0 both count as success and open the page; any other code
                        // shows a failure toast and stays on the current page.
                        if (1 == code || 0 == code) {
                            forward(webPage, forwardTo);
                            if (forwardListener != null) {
                                forwardListener.after();
                            }

                        } else {
                            Toast.makeText(activity, "获取资源失败,请稍后...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }

    private static void forwardURL(final Activity activity, final IWebPage webPage, final PageJumpInfo forwardTo, final ForwardListener forwardListener) {
        if (activity == null) {
            return;
        } else if (activity != null && activity.isFinishing()) {

            return;
        }

        // runOnUiThread runs the navigation at once if already on the UI thread and otherwise
        // posts it, which covers both the pool-thread caller and the direct call from
        // forwardModule.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                forward(webPage, forwardTo);
                if (forwardListener != null) {
                    forwardListener.after();

                }
            }
        });
    }

}
