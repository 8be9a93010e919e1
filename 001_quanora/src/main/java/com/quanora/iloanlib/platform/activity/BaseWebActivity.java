/*
 * Abstract activity base for hybrid web pages. onCreate registers JS plugins for the page's web
 * view, hooks a resource-tamper listener and records the page in WebManager; finish and onDestroy
 * remove it again. Header taps, the back key and native activity results are passed into
 * JavaScript through mWebView.callJS. Navigation goes through WebJumpHelper or starts a new
 * WebActivity. The static fields lastUrl, referer and mData are shared by every instance. This
 * class only reads, destroys and clears mWebView and never assigns it, so the JS-facing methods
 * depend on a subclass having set it.
 */
package com.quanora.iloanlib.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.PageJumpInfo;
import com.quanora.framework.pahybrid.entity.WebPageInfo;
import com.quanora.framework.pahybrid.listener.ModulesScanListener;
import com.quanora.framework.pahybrid.manager.update.ModuleResourceUpdater;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.framework.pahybrid.plugin.manager.ModuleJsInterfaceManager;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.manager.WebJumpHelper;
import com.quanora.framework.pahybrid.webview.manager.WebManager;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.PluginUtil;
import com.quanora.iloanlib.platform.view.ChoiceDialog;
import com.quanora.iloanlib.platform.view.HeadView;
import com.quanora.iloanlib.platform.view.HeaderListener;
import com.quanora.iloanlib.platform.view.IHeader;
import com.quanora.iloanlib.platform.web.IloanBaseWebView;
import com.quanora.iloanlib.platform.web.IloanWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebActivity extends BaseHeaderActiivity implements HeaderListener, HeadView.OnTitleBarClickListener, IWebPage, IHeader
{
    @Override
    public BaseWebActivity getBaseWebActivity() {
        return this;
    }

    protected static ArrayList<BaseWebActivity> sListActivity = new ArrayList<BaseWebActivity>();

    protected String url;
    /**
     * Static, so every instance shares one value: onResume writes the current page's jump url and
     * onStop of any instance sets it back to null.
     */
    protected static String lastUrl;
    protected static long lastUrlTime;
    /**
     * Recorded only by the boolean onHeader, and only when isBack is true.
     */
    protected String leftButtonClickedCallBackId;
    /**
     * Static, read and then reset to null by onBack, so a stored referer is delivered at most
     * once.
     */
    private static String referer;
    private static String mData = "";
    private static String TAG = BaseWebActivity.class.getSimpleName();

    private String backCallback;

    protected IloanWebView mWebView;
    /**
     * Stays false until the first onResume has finished, so the first resume never triggers a JS
     * refresh.
     */
    private boolean activityNotfirstOpen = false;
    //此字段用于标识进入登录页时的登录状态
    private boolean loginStatechangedBeforeRefresh = false;
    /**
     * Once created it stays non-null even after cancel(), so this instance never shows a second
     * upgrade dialog.
     */
    private ChoiceDialog mForceUpdateDialog;

    //WebPage信息,用于H5业务层信息传递
    protected WebPageInfo mWebPageInfo = new WebPageInfo();

    //用来记录PA钱包的票据；此处初始化一个值用来处理登录或者注册的情况
    private String paPayToken = "";

    /**
     * super.onCreate runs initView first, so a web view that a subclass builds there is already in
     * place when the plugins are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ModuleJsInterfaceManager.addJsPlugin(getPluginFactory(), getWebView());
        if (headView != null) {
            headView.setOnTitleBarClickListener(this);
        }
        // The listener on the PAHappy singleton is set by every onCreate and set to null in every
        // onDestroy.
        PAHappy.getInstance().setModulesScanListener(mModulesScanListener);

        // Called for its side effects: it stores the page's mid in mWebPageInfo and, when the
        // intent carries one, in WebManager.
        getModuleId();
        // 将当前活动放进活动容器中
        WebManager.getInstance().addRecord(this);
    }

    /**
     * When a module scan reports a changed file, it marks the resources as modified and asks for
     * an upgrade before the user can go on.
     */
    ModulesScanListener mModulesScanListener = new ModulesScanListener()
    {
        @Override
        public void onModuleScanException(int code, String message, ModuleInfo moduleInfo, String filePath)
        {
            PALog.i(TAG, "发现文件－－》"+filePath+"－－》被篡改");
            // 资源被篡改，弹框提示下载新版本
            PAHappy.getInstance().setResourceModified(true);
            showSelectDownloadAppDialog("您需要升级才可以继续使用!");
        }
    };

    private void showSelectDownloadAppDialog(String title)
    {
        // The dialog is built only while mForceUpdateDialog is null. It is assigned inside the UI
        // runnable, not on this thread, so the runnable checks it again: reports queued before the
        // first dialog is up show no second one.
        if (mForceUpdateDialog == null) {
            // The dialog is attached to the top web page's activity so it shows above whichever
            // page is in front; if that has no activity, this one is used.
            Activity topActivityTmp = WebManager.getInstance().getTopWebPage().getActivity();
            if (topActivityTmp == null)
                topActivityTmp = BaseWebActivity.this;
            final Activity topActivity = topActivityTmp;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mForceUpdateDialog != null)
                        return;
                    mForceUpdateDialog = new ChoiceDialog(topActivity, title, "取消", "升级");
                    mForceUpdateDialog.setOnDialogButtonClickedListener(new ChoiceDialog.OnDialogButtonClickedListener() {

                        @Override
                        public void onRightBtnClicked(View v)
                        {
                            mForceUpdateDialog.cancel();

                            // Forces an update check. Code 1 reopens IloanHomeActivity; any other
                            // code exits the SDK.
                            new ModuleResourceUpdater(topActivity, getModuleId()).forceCheck(true).checkModulesUpdate(new OnUpdateFinishedListener() {

                                @Override
                                public void onUpdateFinished(int code, String msg, Object obj)
                                {
                                    if (code == 1)
                                    {
                                        Intent intent = new Intent(topActivity, IloanHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        topActivity.startActivity(intent);
                                    } else
                                    {
                                        // 更新未成功直接退出
                                        Initializer.getInstance().exitIloan();
                                    }

                                }
                            });

                        }

                        @Override
                        public void onLeftBtnClicked(View v)
                        {
                            Initializer.getInstance().exitIloan();
                        }

                    });
                    // Outside taps and the back key cannot close the dialog, so the only ways out
                    // are upgrading or exiting.
                    mForceUpdateDialog.setCanceledOnTouchOutside(false);
                    mForceUpdateDialog.setCanceledOnKeyBack(false);
                    mForceUpdateDialog.show();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs before activityNotfirstOpen is set, so the first resume only passes the login
        // flag to onLoginStateChanged.
        refreshContentWhenNeed();
        if (null != url)
        {
            // The guard tests the url field, while the value stored is the page info's jump url.
            lastUrl = new String(mWebPageInfo.getUrlForJump());
        }
        activityNotfirstOpen = true;
        WebJumpHelper.onBack(this);

    }

    /**
     * Example: on a second resume with the flag false, it calls pageDidAppear in JS, then
     * onLoginStateChanged(false), then resets the flag.
     */
    private void refreshContentWhenNeed()
    {
        if (activityNotfirstOpen)
            refreshWebContentInNeed();
        onLoginStateChanged(loginStatechangedBeforeRefresh);
        loginStatechangedBeforeRefresh = false;
    }

    /**
     * 刷新web界面内容：登录状态改变时刷新页面，否则只通知页面重新显示
     */
    protected void refreshWebContentInNeed()
    {
        if (mWebView == null)
        {
            PALog.w(TAG, "WebView已销毁，无法刷新");
            return;
        }
        if (loginStatechangedBeforeRefresh)
        {
            // A changed login state reloads the page content through onRefresh; otherwise the page
            // is only told it is visible again.
            mWebView.loadUrl("javascript:$$.EventListener.onRefresh()");
        } else
            mWebView.loadUrl("javascript:$$.EventListener.pageDidAppear()");
    }

    /**页面恢复时回调，用于刷新存在可登录可未登录状态的页面
     * @param needLoginStateChanged : 登录状态是否改变
     */
    protected void onLoginStateChanged(boolean needLoginStateChanged){}

    @Override
    protected void onStop()
    {
        super.onStop();
        lastUrl = null;
    }

    /**
     * Stores backCallback and forwards the strings unchanged. Unlike the boolean overload, it does
     * not record leftButtonClickedCallBackId.
     */
    @Override
    public void onHeader(final String title, final String isBack, final String backCallback, final String rightText,
                         final String rightIcon, final String rightCallback, final String data)
    {
        this.backCallback = backCallback;
        headView.setOnTitleBarClickListener(this);
        if (null != headView)
        {
            if (null == headView.getOnTitleBarClickListener())
            {
                headView.setOnTitleBarClickListener(BaseWebActivity.this);
            }
            headView.onHeader(title, isBack, backCallback, rightText, rightIcon, rightCallback, data);
        }
    }

    @Override
    public void onHeader(final String title, final boolean isBack, final String backCallback, final String rightText,
                         final String rightIcon, final String rightCallback, final String data)
    {
        if (null != headView)
        {
            if (null == headView.getOnTitleBarClickListener())
            {
                headView.setOnTitleBarClickListener(BaseWebActivity.this);
            }
            // isBack + "" turns the flag into "true" or "false" for the string-based HeadView API.
            headView.onHeader(title, isBack + "", backCallback, rightText, rightIcon, rightCallback, data);
            if (isBack)
            {
                leftButtonClickedCallBackId = backCallback;
            }
        }
    }

    @Override
    public void hideHeader()
    {
        headView.setVisibility(View.GONE);
    }

    @Override
    public void showHeader()
    {
        // Only GONE is switched back; a header set to INVISIBLE elsewhere stays hidden.
        if (headView.getVisibility() == View.GONE)
        {
            headView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the stored referer and data to the web view only when referer is non-empty and a view
     * is given. Both are always cleared afterwards, so mData becomes null rather than its initial
     * "".
     */
    public void onBack(IloanBaseWebView webView)
    {
        if (!TextUtils.isEmpty(referer) && webView != null)
        {
            PALog.d(TAG, "baseactivity调用>>>>>onBack(" + referer + "," + mData + "," + "onBack" + ")");
            webView.onBack(referer, mData, "onBack");
        }
        referer = null;
        mData = null;
    }

    public static String getLastUrl()
    {
        return lastUrl;
    }

    public static long getLastUrlTime()
    {
        return lastUrlTime;
    }

    public String getUrl()
    {
        return mWebPageInfo.getUrlForJump();
    }

    public void setUrl(String urlByForwardOrBack)
    {
        mWebPageInfo.setUrlForJump(urlByForwardOrBack);
    }

    @Override
    public void onBackPressed()
    {
        // The back key does not finish the activity directly; it follows the same path as the
        // header's left button.
        onClickLeftButton(headView.getLeftCallback());
    }

    @Override
    public void onClickLeftButton(String callback)
    {
        if (TextUtils.isEmpty(callback))//为空代表H5没有定义onClickLeftButton
        {
            // With no H5 callback, it steps back within the current module by an empty relative
            // url.
            PageJumpInfo backTo = new PageJumpInfo(getModuleId(), "");
            WebJumpHelper.back(backTo);
        } else
        {
            //如果H5给的onclick事件,优先执行了
            mWebView.callJS(callback, "");
        }
    }

    @Override
    public void onClickRightButton(String callback)
    {
        mWebView.callJS(callback, "");
    }

    @Override
    public void onClickTitleText()
    {
        // A title tap always calls the JS function named "titleClick" with an empty argument.
        mWebView.callJS("titleClick", "");
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (mWebView != null)
        {
            mWebView.destroy();
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // onDestroy repeats this removal, so the record also goes when the system destroys the
        // activity without finish().
        WebManager.getInstance().removeRecord(this);
    }

    @Override
    protected void onDestroy()
    {
        // Dialogs are closed and the web view is torn down before super.onDestroy; the scan
        // listener is released last.
        CustomDialogFactory.closeProcessDialog();
        CustomDialogFactory.closePermissionDialog();
        WebManager.getInstance().removeRecord(this);
        finishWebView();
        super.onDestroy();
        mModulesScanListener = null;
        PAHappy.getInstance().setModulesScanListener(null);
    }

    /**
     * destroy web
     */
    private void finishWebView()
    {
        if (mWebView != null)
        {
            try
            {
                // The view is detached from its parent and JS is switched off before destroy().
                // Any Throwable during teardown is swallowed. mWebView is null afterwards, so a
                // later refreshWebContentInNeed only logs and returns.
                ViewParent parent = mWebView.getParent();
                if (parent != null)
                {
                    ((ViewGroup) parent).removeView(mWebView);
                }
                mWebView.stopLoading();
                mWebView.clearDisappearingChildren();
                mWebView.destroyDrawingCache();

                mWebView.getSettings().setJavaScriptEnabled(false);

                mWebView.clearHistory();
                mWebView.clearView();
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;

            } catch (Throwable ex)
            {
            }

        }
    }

    @Override
    protected boolean needLoginState()
    {
        return false;
    }

    protected boolean needRefresh()
    {
        return true;
    }

    /**
     * 1、mid有值, 设置值到 webpageInfo和webManager
     * 2、mid无值，获取webmanager中的mid;
     * @return
     */
    public String getModuleId(){
        // Example: with an intent extra mid "loan", WebManager's current mode and the page's mid
        // both become "loan". With no extra, the page takes WebManager's current mode name. Each
        // call repeats these writes.
        String mid = getIntent().getStringExtra("mid");
        String modeName = WebManager.getInstance().getCurrModeName();

        if (!TextUtils.isEmpty(mid)) {
            WebManager.getInstance().setCurrModeName(mid);
            mWebPageInfo.setMid(mid);
        } else {
            mWebPageInfo.setMid(modeName);
        }

        return mWebPageInfo.getMid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request codes other than these three are ignored here.
        switch (requestCode)
        {
            case PluginUtil.CONTACTS_FLAG:
                onContactsActivityResult(resultCode, intent);
                break;
            case PluginUtil.FACE_FLAG:
                onFaceActivityResult();
                break;
            case PluginUtil.BUND_PAONE_FD_RESULT:
                onBundOneWalletActivityResult(resultCode, intent);
                break;
        }
    }

    private void onContactsActivityResult(int resultCode, Intent intent) {
        // A resultCode of 0 with an intent counts as success here. The JS callback name is read
        // from "callback.preferences" under "checkContact", and the flag sent is "1" on success or
        // "0" otherwise.
        if(resultCode == 0 && intent != null){//获取通讯录数据
            Bundle b = intent.getExtras();
            String name = b.getString("name");
            // Spaces are removed from the number, so "138 0000 0000" becomes "13800000000".
            String phone = b.getString("number").replaceAll(" ", "");

            String addressBook = b.getString("paem");
            String contactNum = b.getString("contactNum");
            String callLogs = b.getString("callLogs");

            JSONObject jsonObj=new JSONObject();
            try {
                jsonObj.put("name", name);
                jsonObj.put("phone", phone);
                jsonObj.put("paem", addressBook);
                jsonObj.put("contactNum", contactNum);
                jsonObj.put("callLogs", callLogs);

                mWebView.callJS(SharedPreferencesUtil.getValue(getApplicationContext(), "callback.preferences", "checkContact","").toString(), PluginUtil.getstandardJSResponse("1", "", jsonObj).toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try {
                mWebView.callJS(SharedPreferencesUtil.getValue(getApplicationContext(), "callback.preferences", "checkContact","").toString(), PluginUtil.getstandardJSResponse("0", "", new JSONObject()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * FaceActivity的返回处理
     */
    private void onFaceActivityResult()
    {
        // The face flow's outcome is read from the "peamPrefrence" store, not from the result
        // intent.
        SharedPreferences sharedPreferences = getSharedPreferences("peamPrefrence", Context.MODE_PRIVATE);
        String flag = sharedPreferences.getString("code", "");
        String data = sharedPreferences.getString("result", "");
        String msg = sharedPreferences.getString("msg", "");

        String callback = SharedPreferencesUtil.getValue(getApplicationContext(), "callback.preferences", "faceDistinguish","").toString();
        String jsonStr = "";
        try
        {
            // If "result" is missing or is not JSON, for example the "" default, jsonStr stays
            // empty and the callback gets an empty string.
            JSONObject jsonOb = new JSONObject(data);
            jsonStr = CommonUtil.getstandardJSResponse(flag, msg, jsonOb).toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        mWebView.callJS(callback, jsonStr);
    }

    /**
     * 处理登录或者注册-->H5的交互
     *
     * @param resultCode 返回码
     */
    private void onBundOneWalletActivityResult(int resultCode, Intent data) {
        // Any result other than RESULT_OK reports "0". paPayToken is a field, so a failure still
        // sends the last token received, or "" if none has arrived.
        String code = "0";
        if (resultCode == RESULT_OK) {//成功
            PALog.i(TAG, "接受到壹钱包登录或注册的结果，成功");
            // 获取返回的票据或者token
            if (data != null) {
                paPayToken = data.getStringExtra("paPayToken");
            }
            code = "1";
        } else if (resultCode == RESULT_CANCELED) {//失败
            PALog.i(TAG, "接受到壹钱包登录或注册的结果，失败");
            code = "0";
        }
        try {
            JSONObject result = new JSONObject();
            result.put("flag", code);
            result.put("paPayToken", paPayToken);
            mWebView.callJS(SharedPreferencesUtil.getValue(getApplicationContext(), "callback.preferences", "loginOrRegistPaOne", "").toString(), result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBackCallback(String backCallback)
    {
        this.backCallback = backCallback;
    }

    @Override
    public Activity getActivity()
    {
        return BaseWebActivity.this;
    }

    @Override
    public BaseWebView getWebView()
    {
        return mWebView;
    }

    @Override
    public WebPageInfo getWebInfo()
    {
        return mWebPageInfo;
    }


    /**
     * A null target, or a second call within 1000 ms of the last accepted click, opens nothing.
     */
    @Override
    public void openNewPage(PageJumpInfo jumpTo)
    {
        if (jumpTo == null){
            return;
        }
        if (isFastDoubleClick()){
            return;
        }
        startWebActivity(this, jumpTo.getMid(), jumpTo.getRelativeUrl(), jumpTo.getTitle(), -1);
    }

    /**
     * A flag of -1 means no intent flags are set. The "mid" extra is what getModuleId reads in the
     * new activity.
     */
    private void startWebActivity(Context context, String mid, String url, String title, int flag) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mid", mid);
        intent.putExtra("title", title);
        if (flag != -1) {
            intent.setFlags(flag);
        }
        startActivity(intent);
    }

    /**
     * @param url  新建页面url
     */
    public void openNewWeb(String url)
    {
        // Forwards within the current module's mid with an empty title and no back callback.
        forwardPage("", url, "");
    }

    /**
     * @param url  新建页面url
     * @param callBack  返回时的回调
     */
    private void forwardPage(String title,  String url, String callBack)
    {
        IWebPage webPage = getWebView().getWebPage();
        PageJumpInfo jumpInfo = new PageJumpInfo(mWebPageInfo.getMid(), url, true);
        jumpInfo.setOnBackCallback(callBack);
        WebJumpHelper.forward(webPage, jumpInfo);
    }

    @Override
    public void close() {
        // Goes through finish(), which also removes this page from WebManager.
        finish();
    }




}
