package com.quanora.framework.pahybrid.plugin.absPlugins;

import android.webkit.JavascriptInterface;

import com.quanora.framework.pahybrid.webview.IWebPage;

public abstract class AbsCommonPlugin extends AbsBasePlugin {
    public AbsCommonPlugin(IWebPage webPage) {
        super(webPage);
    }

    /**
     * 显示对话框
     */
    public abstract void loadingBegin();

    /**
     * 显示对话框
     *
     * @param msg 显示的message
     */
    public abstract void loadingBegin(String msg);

    /**
     * 关闭对话框
     */
    @JavascriptInterface
    public abstract void loadingFinish();

    /**
     * 消息提示框。
     *
     * @param text 显示文本
     */
    @JavascriptInterface
    public abstract void tip(String text);

    /**
     * 消息提示框。
     *
     * @param title       标题
     * @param msg         要显示的文本
     * @param btnTxt      "确定"按钮显示的文本
     * @param callBackFun 点击按钮的回调
     */
    @JavascriptInterface
    public abstract void alert(String title, String msg, String btnTxt, String callBackFun);

    /**
     * 消息提示框。
     *
     * @param title        标题
     * @param msg          要显示的文本
     * @param okbtnTxt     "确定"按钮显示的文本
     * @param cancelbtnTxt “取消”按钮显示的文本
     * @param okCallback   点击确定的回调
     * @param cancelCallback 点击取消的回调
     */
    @JavascriptInterface
    public abstract void confirm(String title, String msg, String okbtnTxt, String cancelbtnTxt, String okCallback,
                                 String cancelCallback);

    /**
     * 获取设备信息。
     *
     * @param callback 回调函数名称
     */
    @JavascriptInterface
    public abstract void getDeviceInfo(String callback);

    /**
     * 打印日志。
     *
     * @param logText 要打印的文本
     */
    @JavascriptInterface
    public abstract void log(String logText);

    /**
     * TalkingData 事件统计。
     *
     * @param eventName 事件名称
     * @param label     事件标签
     * @param params    事件参数
     */
    @JavascriptInterface
    public abstract void TDOnEvent(String eventName, String label, String params);
}
