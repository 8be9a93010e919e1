/*
 * Configures a WebView's settings, clients and user-agent suffix at construction, then lets its
 * page inject JavaScript plugin bridges and send results back into page scripts. The page
 * (IWebPage) supplies the activity and the plugin factory. addPlugins injects each plugin's
 * script, records its public methods in pluginMap for lookup by name, and posts a deviceReady
 * trigger. Posted scripts run through a Handler made in initWebView, which the JS callback object
 * also receives, and destroy drops queued messages and sets isDestroy so later ones are refused.
 * The overridden loadUrl and goBackOrForward keep WebManager's top page record in step with
 * navigation.
 */
package com.quanora.framework.pahybrid.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.bridge.JsInject;
import com.quanora.framework.pahybrid.entity.MethodInfo;
import com.quanora.framework.pahybrid.entity.PluginInfo;
import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.client.BaseWebChromeClient;
import com.quanora.framework.pahybrid.webview.client.BaseWebViewClient;
import com.quanora.framework.pahybrid.webview.client.InjectBridgeWebViewClient;
import com.quanora.framework.pahybrid.webview.jscallback.BaseJsCallBack;
import com.quanora.framework.pahybrid.webview.jscallback.CallProtocalCallBack;
import com.quanora.framework.pahybrid.webview.manager.WebManager;
import com.quanora.framework.pahybrid.webview.manager.WebRecord;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseWebView extends WebView implements IWebView {

    private static final String TAG = BaseWebView.class.getName();
    private static final String PROTOCOL = "javascript:";
    private static final String APP_NAME = "AppName";
    private static final String VERSION = "version";
    private static final String ENV = "env";
    private static final String CONFIG_TAG = "CONFIG_TAG";
    private static final String BUILD = "build";
    protected Context context;
    protected IWebPage webPage;
    private WebSettings webSettings;
    private boolean isLoad = false;
    private static final String APP_CACAHE_DIRNAME = "/ff_webcache";
    private static final String USER_AGENT_1 = "ffapp";
    private static final String USER_AGENT_DOWN_4_2 = "ff_native_down_4.2";

  private static final String JAVASCRIPT_INTERFACE_NAME = "android_js";
    /**
     * Created at the end of initWebView on the constructing thread's looper and also handed to the
     * JS callback object; its what-0 messages carry script text to run.
     */
    private Handler mHandler;
    private boolean isDestroy = false;
    public boolean isForwarding;// 是否在loadurl中,而不是webview加载完成
    /**
     * 是否在后退中
     */
    public boolean isBacking;
    protected BaseWebViewClient webViewClient;
    protected BaseWebChromeClient webChromeClient;
    /**
     * Raised at the start of each addPlugins batch so the pretreatment script is injected before
     * that batch's first plugin.
     */
    private boolean isInjectBegin;
    /**
     * Maps plugin name to PluginInfo and is created by the first addPlugins call with a non-null
     * list; a repeated name replaces the earlier entry.
     */
    private Map<String, PluginInfo> pluginMap;
    private BaseJsCallBack baseJsCallBack;

    public IWebPage getWebPage() {
        return webPage;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public void setLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    private BaseWebView(Context context) {
        this(context, null);
    }

    /**
     * The callback object is built after initWebView because mHandler only exists once initWebView
     * has returned; built earlier it would receive null.
     */
    private BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initWebView();
        this.baseJsCallBack = new CallProtocalCallBack(mHandler);
    }

    /**
     * The page's activity becomes the context; webPage is assigned only after the chained
     * constructor returns, so initWebView and the client factory methods run with webPage still
     * null.
     */
    public BaseWebView(IWebPage webPage, AttributeSet attrs) {
        this(webPage.getActivity(), attrs);
        this.webPage = webPage;
    }

    @SuppressLint("NewApi")
    public void initWebView() {
        PALog.d(TAG, "initWebView enter!");
        webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        PALog.i(TAG, "useragent : " + webSettings.getUserAgentString());
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportZoom(false);

        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag: on for debuggable builds, off
            // otherwise.
            WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSaveFormData(true);
        // 支持app cache的使用
        webSettings.setAppCacheMaxSize(5120L);
        // The private directory from getDir("cache") with /ff_webcache appended serves as both the
        // app cache path and the database path.
        String appCachePath = context.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        appCachePath += APP_CACAHE_DIRNAME;
        webSettings.setAppCachePath(appCachePath);
        // 支持file协议
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(appCachePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 不允许file协议页面跨域访问资源
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // 设置WebChromeClient对象
        webChromeClient = initWebChromeViewClient();
        // Both client factory methods are overridable, and an override runs during construction,
        // before the subclass's own fields and webPage are set.
        setWebChromeClient(webChromeClient);
        // 设置WebViewClient对象
        webViewClient = initWebViewClient();
        setWebViewClient(webViewClient);
        // The config-based suffix is appended to the platform default, so the default agent stays
        // intact at the front.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + getUserAgentStringNeedAdd());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Removes these three named JavaScript objects so page scripts cannot reach them.
            this.removeJavascriptInterface("searchBoxJavaBridge_");
            this.removeJavascriptInterface("accessibility");
            this.removeJavascriptInterface("accessibilityTraversal");
        }
        // Images load automatically only from KitKat on; earlier versions start with automatic
        // loading off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        // Message what 0 runs msg.obj as a script through the private callJS, and other codes are
        // ignored; a null obj would become the text "null".
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    callJS(msg.obj + "");
                    break;
                default:
                    break;
                }
            }
        };
    }

    protected BaseWebViewClient initWebViewClient() {
        return new InjectBridgeWebViewClient(BaseWebView.this);
    }

    protected BaseWebChromeClient initWebChromeViewClient() {
        return new BaseWebChromeClient(BaseWebView.this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the WebView process the event but always reports it consumed, whatever super
        // returned.
        super.onTouchEvent(event);
        return true;
    }

    public String getUserAgentStringNeedAdd() {
        StringBuilder userAgent = new StringBuilder();
        // Example: with config values Demo, 2.1, prd and 100 for AppName, version, CONFIG_TAG and
        // build, the result is " Demo/2.1 (env/prd: build/100)". The leading space separates it
        // from the default agent, and a null value is appended as the text null.
        userAgent.append(" ").append(PAConfig.getConfig(APP_NAME)).append("/")
                .append(PAConfig.getConfig(VERSION)).append(" (");
        userAgent.append(ENV).append("/").append(PAConfig.getConfig(CONFIG_TAG)).append(": ").append(BUILD)
                .append("/").append(PAConfig.getConfig(BUILD)).append(")");

        String userAgentStringNeedAdd = userAgent.toString();
        PALog.d(TAG, "userAgentStringNeedAdd " + userAgentStringNeedAdd);
        return userAgentStringNeedAdd;
    }

    @Override
    public void onBack(String referer, String data, String functionName) {
        // Calls the page function functionName with referer and data as its arguments, in that
        // order.
        baseJsCallBack.callJSDirectly(functionName, referer, data);
    }

    public void callJSDirectly(String functionName, String... arguments) {
        baseJsCallBack.callJSDirectly(functionName, arguments);
    }

    @Override
    public void callJsTrigger() {
        // Posted rather than run directly, so the script runs on the handler's thread after the
        // current message; destroy removes it if it is still queued.
        String callJSData = "javascript:PAHybridKit.domEvent.trigger(\"deviceReady\");";
        PALog.i(TAG, "callJS:" + callJSData);
        Message msg = Message.obtain(mHandler);
        msg.what = 0;
        msg.obj = callJSData;
        msg.sendToTarget();
    }

    /**
     * Calls super.loadUrl directly, skipping this class's loadUrl override, so script runs neither
     * set isForwarding nor touch WebManager records; does nothing once destroyed.
     */
    private void callJS(String javaScriptData) {
        if (isDestroy) {
            PALog.e(TAG, "webview已经销毁，callJS 无法执行该操作 " + javaScriptData);
            return;
        }
        super.loadUrl(javaScriptData);
    }

    /**
     * 调用JS
     * 
     * @param data
     *            回调参数
     */
    public void callJS(String callback, String data) {
        baseJsCallBack.callJS(callback, data);
    }

    /**
     * 调用JS
     * 
     * @param errorCode
     *            错误码
     */
    public void callJS(String id, String data, String errorCode) {
        baseJsCallBack.callJS(id, data, errorCode);
    }

    /**
     * 调用JS
     */
    public void callJS(String callbackId, JSONObject jsonObject) {
        baseJsCallBack.callJS(callbackId, jsonObject);
    }

    /**
     * 调用JS
     */
    @Override
    public void callJS(String callbackId, Object[] args) {
        baseJsCallBack.callJS(callbackId, args);
    }

    /**
     * 调用JS
     *
     * @param callbackId
     *            JS callback ID
     * @param args
     *            回调参数
     */
    @Override
    public void callJS(int code, String callbackId, Object[] args) {
        baseJsCallBack.callJS(code, callbackId, args);

    }

    /**
     * Needs a prior addPlugins with a non-null list, which creates pluginMap; unknown names give
     * null.
     */
    @Override
    public PluginInfo getPluginInfo(String pluginName) {
        return pluginMap.get(pluginName);
    }

    @Override
    public void addPlugins() {
        // The deviceReady trigger is posted even when the factory returns null and nothing was
        // injected.
        addPlugins(webPage.getPluginFactory().getPlugins());
        callJsTrigger();

    }

    /**
     * Injects one bridge script per plugin class, keyed by name, but adds nothing to pluginMap, so
     * getPluginInfo(String) will not find these plugins; a null class map injects nothing.
     */
    public void addDynamicPlugins() {
        Map<String, Class<?>> pluginClasses = webPage.getPluginFactory().getPluginClass();
        if (pluginClasses==null){
            return;
        }
        Set<String> pluginNames = pluginClasses.keySet();
        for (String pluginName : pluginNames) {
            String injectString = JsInject.getInjectString(pluginClasses.get(pluginName), pluginName);
           
                loadUrl(injectString);
            
        }

    }


    /**
     * Example: for plugins A and B, isInjectBegin makes the first pass inject the pretreatment
     * script and then A; on the second pass the flag is false and the map holds A, so only B is
     * injected. Each call repeats the pretreatment once, and an empty list injects nothing.
     */
    private void addPlugins(List<IPlugin> addPluginInterfaces) {
        if (addPluginInterfaces == null) {
            return;
        }
        isInjectBegin = true;
        if (pluginMap == null) {
            pluginMap = new HashMap<String, PluginInfo>();
        }
        for (IPlugin basePlugin : addPluginInterfaces) {
            if (pluginMap.size() == 0 || isInjectBegin) {
                loadUrl(JsInject.pretreatment(context));
                isInjectBegin = false;
            }
            loadUrl(JsInject.getInjectString(basePlugin));
            pluginMap.put(basePlugin.getPluginName(), getPluginInfo(basePlugin));
        }
    }

    private PluginInfo getPluginInfo(IPlugin basePlugin) {
        PluginInfo pluginInfo = new PluginInfo();
        pluginInfo.setName(basePlugin.getPluginName());
        pluginInfo.setModuleObject(basePlugin);
        pluginInfo.setMethodInfo(getMethodInfo(basePlugin.getClass()));
        return pluginInfo;
    }

    /**
     * getMethods returns every public method, including inherited ones such as Object's, in no
     * defined order; each overload becomes a separate entry.
     */
    private List<MethodInfo> getMethodInfo(Class aClass) {
        List<MethodInfo> methodInfoList = new ArrayList<MethodInfo>();
        Method[] methods = aClass.getMethods();
        for (Method method : methods) {
            MethodInfo methodInfo = new MethodInfo();
            methodInfo.setName(method.getName());
            methodInfo.setParameters(method.getParameterTypes());
            methodInfo.setReturnType(method.getReturnType());
            methodInfo.setMethod(method);
            methodInfoList.add(methodInfo);
        }
        return methodInfoList;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Pending handler messages are cleared after the flag is set, so queued posts such as the
        // deviceReady trigger never reach the destroyed view.
        isDestroy = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isDestroy() {
        return isDestroy;
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        return super.canGoBackOrForward(steps);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Raised on every call, including injected javascript: strings, because it is set before
        // the URL check.
        isForwarding = true;
        // Only when UrlUtils accepts the URL and this view belongs to WebManager's top page: the
        // first such URL becomes urlFirstOpen once, and each URL other than the noWifi.html asset
        // becomes the jump URL and is appended to the top record.
        if (UrlUtils.isUrl(url)) {
            IWebPage curWebPage = WebManager.getInstance().getTopWebPage();
            if (curWebPage != null && curWebPage.getWebView() == this) {
                if (TextUtils.isEmpty(curWebPage.getWebInfo().getUrlFirstOpen())) {
                    curWebPage.getWebInfo().setUrlFirstOpen(url);
                }
                if (!TextUtils.isEmpty(url) && !"file:///android_asset/noWifi.html".equals(url)){
                    curWebPage.getWebInfo().setUrlForJump(url);
                    WebManager.getInstance().getTopRecord().addUrl(url);
                }
            }
        }
    }

    @Override
    public void goBackOrForward(int steps) {
        isBacking = true;
        // The target URL is taken from WebManager for this view and step count before the WebView
        // moves, and it becomes the top URL.
        String urlForJump = WebManager.getInstance().getUrlByBackStep(this, steps);
        WebManager.getInstance().setTopUrl(urlForJump);
        super.goBackOrForward(steps);
        // Only backward moves trim the top record back to the target URL, and only when that
        // record belongs to this view and the URL is non-empty; forward moves leave it unchanged.
        if (steps < 0) {
            WebRecord curWebRecord = WebManager.getInstance().getTopRecord();
            if (curWebRecord != null && curWebRecord.webPage != null && curWebRecord.webPage.getWebView() == this
                    && !TextUtils.isEmpty(urlForJump)) {
                curWebRecord.removeToUrl(urlForJump);
            }
        }
    }

    @Override
    @Deprecated
    public void goBack() {
        // Goes through goBackOrForward(-1) so the WebManager bookkeeping runs; nothing happens
        // when there is no history entry to go back to.
        if (canGoBackOrForward(-1)) {
            goBackOrForward(-1);
        }
    }

    public void addJavascriptInterfaceSafe(IPlugin plugin, String pluginName) {
        webChromeClient.addJavascriptInterfaceSafe(plugin, pluginName);
    }

}
