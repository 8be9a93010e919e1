package com.quanora.iloanlib.platform.components.paf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.activity.PABaseActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.HttpPostTask;
import com.quanora.iloanlib.platform.utils.HttpPostTaskAddHeader;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.PluginUtil;
import com.quanora.iloanlib.platform.utils.SecurityUtils;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用途：绑定平安一账通 Activity
 */
@SuppressLint("SetJavaScriptEnabled")
public class BundPAOneForFDActivity extends PABaseActivity {

    /**
     * Authorization code taken from the redirect URL in shouldOverrideUrlLoading; it must be set
     * before getTokenByCode runs and is sent again by sendSSTokenCode.
     */
    private String code = "";
    /**
     * Token parsed from the token-exchange reply; sendSSTokenCode sends it RSA-encoded, and a
     * successful save returns it in plain form as the "paPayToken" result extra.
     */
    private String access_token = "";

    /**
     * Logged-in user; initData, sendSSTokenCode and getPaPayKey read it without a null check, so
     * it has to be loaded first.
     */
    private UserDTO userDto = null;
    private WebView paymentWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return; // re-created by the system: PABaseActivity has closed the SDK screens
        }
        setContentView(R.layout.frequent_question);
        // Starts the TCAgent analytics agent and has it report uncaught exceptions; onPause and
        // onResume report page visits to it.
        TCAgent.init(getApplication());
        TCAgent.setReportUncaughtExceptions(true);
        if (userDto == null) {// 未持有用户信息时从登录管理中重新获取
            userDto = LoginManager.getInstance().getLoginUser();
        }
        initData();
    }

    // 移除系统默认注入的 js 接口
    @SuppressLint("NewApi")
    private void addJsSafe() {
        // These interfaces are removed only on API 11 and above; the call comes after JavaScript
        // is enabled and before the first loadUrl, so no page can see them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            paymentWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            paymentWebView.removeJavascriptInterface("accessibility");
            paymentWebView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    @SuppressLint("NewApi")
    private void initData() {
        paymentWebView = (WebView) findViewById(R.id.myWebView1);

        WebSettings webSettings = paymentWebView.getSettings();
        // 缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setJavaScriptEnabled(true);// 支持js
        addJsSafe();
        // 禁用缓存
        webSettings.setAppCacheEnabled(false);
        // 清除页面缓存
        paymentWebView.clearCache(true);

        webSettings.setAllowFileAccess(true);
        paymentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pairs with onPageStarted, so the progress dialog stays up for each navigation
                // until that page finishes.
                CustomDialogFactory.closeProcessDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CustomDialogFactory.showProcessDialog(BundPAOneForFDActivity.this, "", true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://success")) {
                    // 从回调地址中取出授权码
                    String startString = "http://success/?";
                    try {
                        String codes = url.substring(startString.length());
                        String[] pairStrings = codes.split("&");
                        String[] codeString = pairStrings[0].split("=");
                        code = codeString[1];
                        CustomDialogFactory.showProcessDialog(BundPAOneForFDActivity.this, "", true);
                        // The dialog shown here stays open until the handler closes it when the
                        // token reply arrives.
                        getTokenByCode();
                    } catch (Exception e) {
                        Toast.makeText(BundPAOneForFDActivity.this, "系统繁忙，请稍后再试(P01)", Toast.LENGTH_LONG)
                                .show();
                    }
                    return true;
                } else {
                    // All other URLs load in this same WebView, and returning true stops the
                    // system from opening them elsewhere.
                    view.loadUrl(url);
                    return true;
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                CustomDialogFactory.closeProcessDialog();
                // Stops the load and blanks the page with a javascript: URL, so the WebView's
                // built-in error page is not shown.
                view.stopLoading();
                view.clearView();
                String errorHtml = "javascript:document.body.innerHTML=\"\"";
                view.loadUrl(errorHtml);

                Toast.makeText(BundPAOneForFDActivity.this, "服务器连接超时，请检查网络或重新请求", Toast.LENGTH_LONG)
                        .show();

                // 延时后关闭页面
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The delay runs on a worker thread so the UI stays free; the message
                            // is then handled on the main thread, where the handler was created.
                            Thread.sleep(2 * 1000);
                        } catch (Exception e) {
                        }
                        // dispatch handles this flag by cancelling and finishing the activity, so
                        // any load error closes the screen about two seconds later.
                        handler.sendEmptyMessage(PluginUtil.BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG);
                    }
                }).start();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Any certificate error aborts that load and asks the user nothing; for the main
                // page, onReceivedError is not called.
                handler.cancel();
            }

        });

        try {
            JSONObject jsonObj = new JSONObject();
            // A JSONException here is swallowed, so the constraints may hold fewer fields than the
            // two put here.
            try {
                jsonObj.put("name", userDto.getCustName());
                jsonObj.put("idNumber", userDto.getId());
            } catch (JSONException e1) {
            }

            String merchantId = EnvHandle.getInstance().getPaOneMerchantId();
            String urlString = EnvHandle.getInstance().getHttpsPAOneBundUrl() + "?response_type=code"
                    + "&client_id=" + merchantId + "&redirect_uri=http://success"
                    + "&mustLogout=" + 1 + "&scope=user:balance placeorder headlesspayment"
                    + "&constraints=" + jsonObj.toString();
            PALog.e("bundPAone", "" + urlString);
            paymentWebView.loadUrl(urlString);
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Posts the code together with the merchant id and key to the token URL; the reply comes back
     * to the handler under GET_TOKEN_BY_CODE_URL_FLAG.
     */
    private void getTokenByCode() {
        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        String merchantId = EnvHandle.getInstance().getPaOneMerchantId();
        String client_secret = EnvHandle.getInstance().getPaOneKey();
        pairList.add(new BasicNameValuePair("code", code));
        pairList.add(new BasicNameValuePair("client_id", merchantId));
        pairList.add(new BasicNameValuePair("client_secret", client_secret));
        pairList.add(new BasicNameValuePair("grant_type", "Bearer"));

        String url = EnvHandle.getInstance().getHttpsGetTokenByCodeUrl();
        new HttpPostTaskAddHeader(url, handler, PluginUtil.GET_TOKEN_BY_CODE_URL_FLAG).execute(pairList);
    }

    /**
     * Second request of the flow, run only after access_token is set; its reply comes back under
     * SEND_TOKEN_CODE_URL_FLAG_V2.
     */
    private void sendSSTokenCode() {
        String curVer = CommonUtil.getVersion(this);
        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        pairList.add(new BasicNameValuePair("accountId", userDto
                .getAccountId()));
        pairList.add(new BasicNameValuePair("code", code));
        pairList.add(new BasicNameValuePair("paPayToken",
                SecurityUtils.RSAEncode(access_token)));
        pairList.add(new BasicNameValuePair("token", userDto.getToken()));
        pairList.add(new BasicNameValuePair("curVer", curVer));
        pairList.add(new BasicNameValuePair("os", "A"));
        pairList.add(new BasicNameValuePair("_RSAVER", "2.1.0"));

        String url = EnvHandle.getInstance().getIpHttpsUrl() + "/V2/pay/savePayToken.do";
        new HttpPostTask(url, handler, PluginUtil.SEND_TOKEN_CODE_URL_FLAG_V2).execute(pairList);

    }

    /**
     * Requests the payment key for the user's token; a reply whose flag is "1" makes dispatch run
     * initData again, which reloads the authorize page.
     */
    private void getPaPayKey() {
        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        String curVer = CommonUtil.getVersion(this);
        pairList.add(new BasicNameValuePair("token", userDto.getToken()));
        pairList.add(new BasicNameValuePair("curVer", curVer));
        pairList.add(new BasicNameValuePair("os", "A"));
        pairList.add(new BasicNameValuePair("_PAPAYMERCHANTVER", "2"));

        String url = EnvHandle.getInstance().getIpHttpsUrl() + "/pay/queryPaPayKey.do";
        new HttpPostTask(url, handler, PluginUtil.GET_PAPAY_KEY_URL_FLAG).execute(pairList);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is closed for every message before the reply is handled, so a
            // branch that shows only a toast leaves no dialog open.
            CustomDialogFactory.closeProcessDialog();
            dispatch(msg);

            super.handleMessage(msg);
        }
    };

    /**
     * Any exception in the branches, such as a reply missing "flag", "msg" or "data", or a null
     * msg.obj, reaches the outer catch, which logs it and shows a general error toast.
     */
    private void dispatch(Message msg) {
        try {
            switch (msg.what) {
                case PluginUtil.GET_TOKEN_BY_CODE_URL_FLAG:// 授权码换取 access_token
                    String tokenReply = msg.obj.toString();
                    if (tokenReply.contains("access_token")) {
                        // The marker check runs after contains(), which still matches with a
                        // leading byte-order mark; the mark is stripped because JSONObject would
                        // reject it.
                        if (tokenReply != null && tokenReply.startsWith("\ufeff")) {
                            tokenReply = tokenReply.substring(1);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(tokenReply);
                            access_token = jsonObject.getString("access_token");
                            // The save request starts only when access_token has been parsed; a
                            // reply without the key shows the P02 toast and ends the flow.
                            sendSSTokenCode();
                        } catch (Exception e) {
                            CustomDialogFactory.closeProcessDialog();
                            Toast.makeText(this, "系统繁忙，请稍后再试(P02)", Toast.LENGTH_LONG).show();
                        }


                    } else {
                        CustomDialogFactory.closeProcessDialog();
                        Toast.makeText(this, "系统繁忙，请稍后再试(P02)", Toast.LENGTH_LONG).show();
                    }
                    break;
                case PluginUtil.GET_PAPAY_KEY_URL_FLAG:// 获取payKey
                    String payKeyReply = msg.obj.toString();
                    if (payKeyReply.contains("flag")) {
                        JSONObject replyJson = new JSONObject(payKeyReply);
                        String flag = replyJson.getString("flag");
                        String returnMsg = replyJson.getString("msg");
                        // Flag "0" only closes the dialog and "7" reads an optional verUrl; any
                        // other value shows the server's msg, and a reply without "flag" is shown
                        // raw.
                        if ("1".equals(flag)) {
                            JSONObject data = replyJson.getJSONObject("data");
                            String merchantId = data.getString("merchantId");
                            String key = data.getString("key");
                            initData();
                        } else if ("0".equals(flag)) {
                            CustomDialogFactory.closeProcessDialog();
                        } else if ("7".equals(flag)) {
                            String verUrl = "";
                            try {
                                verUrl = replyJson.getString("verUrl");
                            } catch (Exception e) {
                            }
                        } else {
                            CustomDialogFactory.closeProcessDialog();
                            Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CustomDialogFactory.closeProcessDialog();
                        Toast.makeText(this, payKeyReply, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case PluginUtil.BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG:
                    CustomDialogFactory.closeProcessDialog();
                    if (paymentWebView != null) {
                        paymentWebView.stopLoading();
                        paymentWebView.clearView();
                        String errorHtml = "javascript:document.body.innerHTML=\"\"";
                        paymentWebView.loadUrl(errorHtml);
                    }
                    // Reached only through the delayed message posted from onReceivedError.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case PluginUtil.SEND_TOKEN_CODE_URL_FLAG_V2:
                    String saveTokenReply = msg.obj.toString();
                    if (saveTokenReply.contains("flag")) {
                        JSONObject replyJson = new JSONObject(saveTokenReply);
                        String flag = replyJson.getString("flag");
                        String returnMsg = replyJson.getString("msg");
                        if ("1".equals(flag)) {
                            // The token is stored on the shared user object before the result is
                            // set, so it is present there as well as in the "paPayToken" extra
                            // returned to the caller.
                            userDto.setPaPayToken(access_token);
                            Intent intent = new Intent();
                            intent.putExtra("paPayToken", access_token);
                            setResult(RESULT_OK, intent);
                            finish();

                        } else if ("0".equals(flag)) {
                            CustomDialogFactory.closeProcessDialog();
                        } else if ("7".equals(flag)) {
                            String verUrl = "";
                            try {
                                verUrl = replyJson.getString("verUrl");
                            } catch (Exception e) {
                            }
                        } else {
                            CustomDialogFactory.closeProcessDialog();
                            Toast.makeText(this, returnMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A reply with no "flag" key is shown to the user as it is, and the
                        // activity stays open.
                        Toast.makeText(this, saveTokenReply, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (Exception e) {
            PALog.e("~~~error", e.toString());
            Toast.makeText(this, "系统繁忙，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result before finishing, so a back press always reports RESULT_CANCELED to the
        // caller.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Fetches the user again on resume, before super.onResume(), in case the field is still
        // null.
        if (userDto == null) {// 未持有用户信息时从登录管理中重新获取
            userDto = LoginManager.getInstance().getLoginUser();
        }
        super.onResume();
        TCAgent.onResume(this);
    }
}
