package com.quanora.framework.pahybrid.plugin.absPlugins;

import android.webkit.JavascriptInterface;

import com.quanora.framework.pahybrid.webview.IWebPage;

public abstract class AbsDataPstPlugin extends AbsBasePlugin {
    public AbsDataPstPlugin(IWebPage webPage) {
        super(webPage);
    }

    /**
     * 添加全局公共数据
     *
     * @param key
     * @param data
     * @param calback 返回值列表： err:返回错误码001表示设置全局数据失败
     */
    @JavascriptInterface
    public abstract void setData(String key, String data, String calback);

    /**
     * 获取全局公共数据
     *
     * @param key
     * @param callback
     */
    @JavascriptInterface
    public abstract void getData(String key, String callback);

    /**
     * 移除全局公共数据
     *
     * @param key
     * @param callback
     */
    @JavascriptInterface
    public abstract void removeData(String key, String callback);

    /**
     * 清空全局公共数据
     *
     * @param callback
     */
    @JavascriptInterface
    public abstract void clearData(String callback);

    /**
     * 添加账户JSONString本地数据
     *
     * @param key
     * @param data
     * @param callback 失败时返回错误码 err:001
     */
    @JavascriptInterface
    public abstract void setLocalData(String key, String data, String callback);

    /**
     * 获取 账户JSONString本地数据
     *
     * @param key
     * @param callback 返回获取到的数据
     */
    @JavascriptInterface
    public abstract void getLocalData(String key, String callback);

    /**
     * 移除 账户JSONString本地数据
     *
     * @param key
     * @param callback 成功时回调
     */
    @JavascriptInterface
    public abstract void removeLocalData(String key, String callback);

    /**
     * 清空帐户本地数据
     *
     * @param callback 成功时回调
     */
    @JavascriptInterface
    public abstract void clearLocalData(String callback);
    
    /**
     * 只保留指定的本地存储数据
     * 
     * @param data key的JSON字符串,例:["User_Default_AppVersion","User_Default_LatestLogin","User_Default_LatestUserName"]
     * @param callback
     */
    @JavascriptInterface
    public abstract void clearAppointData ( String data ,String callback );
}
