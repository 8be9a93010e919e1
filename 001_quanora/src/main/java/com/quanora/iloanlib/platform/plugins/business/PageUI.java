/*
 * Sends the product name and button colour from the PageUIInfo singleton to the H5 page as JSON.
 * Any exception is logged, and the callback still receives whatever was collected.
 */
package com.quanora.iloanlib.platform.plugins.business;

import com.quanora.iloanlib.api.PageUIInfo;
import com.quanora.iloanlib.platform.activity.BaseWebActivity;
import com.quanora.iloanlib.platform.plugins.pahybrid.BusinessBasePlugin;
import com.quanora.framework.basiclibrary.log.PALog;

import org.json.JSONObject;

/**
 * 用于获取页面UI参数（产品名称、按钮颜色）
 */
public class PageUI extends BusinessBasePlugin {


    private static final String TAG = PageUI.class.getSimpleName();

    public PageUI(BaseWebActivity activity) {
        super(activity);
    }

    @Override
    public String getPluginName() {
        return "PageUI";
    }

    public void getUIParams(String callback) {
        String proName = "";
        String buttonColor = "";
        JSONObject json = new JSONObject();
        PageUIInfo pageUIInfo = PageUIInfo.getInstance();
        // If reading or putting fails, the finally block still calls back, possibly with {} or
        // only proName.
        try {
            proName = pageUIInfo.getProName();
            buttonColor = pageUIInfo.getButtonColor();
            // Android's JSONObject.put drops the key when the value is null, so a missing name or
            // colour is simply absent from the reply.
            json.put("proName", proName);
            json.put("buttonColor", buttonColor);
        } catch (Exception ex) {
            ex.printStackTrace();
            PALog.e(TAG, "getUIParams 出现异常!");
        } finally {
            // 将结果返回h5
            mWebPage.getWebView().callJS(callback, json.toString());
        }
    }

}
