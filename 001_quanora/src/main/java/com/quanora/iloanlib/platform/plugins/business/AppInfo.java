/*
 * Exposes app facts to the H5 page by callback name: the app version, the login source, and a
 * stored count of flagged apps along with the network type. Each method builds a small JSON object
 * and passes its text to the web view's callJS under the given callback.
 */
package com.quanora.iloanlib.platform.plugins.business;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.iloanlib.platform.activity.BaseWebActivity;
import com.quanora.iloanlib.platform.plugins.pahybrid.BusinessBasePlugin;
import com.quanora.iloanlib.platform.utils.AESUtils;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.DeviceInfoUtils;
import com.quanora.iloanlib.platform.utils.FindMalicAppInfoWork;
import com.quanora.iloanlib.platform.utils.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends BusinessBasePlugin {

    public AppInfo(BaseWebActivity activity) {
        super(activity);
    }

    @Override
    public String getPluginName() {
        return "AppInfo";
    }


    /**
     * Sends {"versionNum": ...}. The callJS call sits inside the try, so the page gets no reply if
     * put throws.
     */
    public void getVersionInfo(String callback) {

        // 获取app version信息
        String versionNum = CommonUtil.getVersion(mWebPage.getActivity());

        // 放入json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionNum", versionNum);

            // 将结果返回h5
            mWebPage.getWebView().callJS(callback, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void getSourceInfo(String callback) {
        JSONObject sourceJson = null;
        try {
            // 获取来源
            String sourceType = LoginManager.getInstance().getSource();
            // 放入json
            sourceJson = new JSONObject();
            // sourceType is always the literal "SDK"; only source comes from LoginManager.
            sourceJson.put("sourceType", "SDK");
            sourceJson.put("source", sourceType);
            // 将结果返回h5
            mWebPage.getWebView().callJS(callback, sourceJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getmaliciousAppCnt(String callback) {
        // Created outside the try so the finally block can always send it, even if it is empty or
        // only partly filled.
        JSONObject json = new JSONObject();
        try {
            String netWorkType = DeviceInfoUtils.getNetworkType(activity);
            // The stored count is encrypted. Its default is "0" when nothing has been saved under
            // that preferences name and key.
            String encryptedNum = (String) SharedPreferencesUtil.getValue(activity, FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_NUMBER, "0");
            String num = AESUtils.decrypt(encryptedNum);
            // An empty decrypt result is sent as "0", so the page always receives a count string.
            num = TextUtils.isEmpty(num) ? "0" : num;
            json.put("maliciousAppCnt", num);
            json.put("connectionType", netWorkType);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // 将结果返回h5
            mWebPage.getWebView().callJS(callback, json.toString());
        }
    }

}
