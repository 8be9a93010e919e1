/*
 * Serves the logged-in user's data to the H5 page. getUserInfo and sdkPreCreditInfo first fetch
 * the login user from LoginManager. If there is none, they hand off to PluginUtil.dealTimeOut and
 * send no callback. getCityName sends cached location fields without that check. sdkPreCreditInfo
 * combines the user's channel code and account id with LoginInfo's pre-credit data and RSA-encodes
 * it. loginOrRegistPaOne saves its callback name and starts a separate activity, whose result is
 * sent back later.
 */
package com.quanora.iloanlib.platform.plugins.business;

import android.content.Intent;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.iloanlib.api.LoginInfo;
import com.quanora.iloanlib.platform.activity.BaseWebActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.components.paf.BundPAOneForFDActivity;
import com.quanora.iloanlib.platform.plugins.pahybrid.BusinessBasePlugin;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.PluginUtil;
import com.quanora.iloanlib.platform.utils.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BusinessBasePlugin {

    public UserInfo(BaseWebActivity activity) {
        super(activity);
    }

    @Override
    public String getPluginName() {
        return "UserInfo";
    }

    /**
     * 将登录用户信息返回h5，未登录时按超时处理
     *
     * @param callback
     */
    public void getUserInfo(String callback) {
        // A null user means no callback reaches the page at all; only dealTimeOut runs.
        UserDTO userDTO = LoginManager.getInstance().getLoginUser();
        if (userDTO == null) {
            PluginUtil.dealTimeOut(activity, "");
            return;
        }
        String custName = userDTO.getCustName();
        String account = userDTO.getAccount();
        String msgCnt = userDTO.getMsgCnt();
        String token = userDTO.getToken();
        String custId = userDTO.getCustId();
        String mobile = userDTO.getMobile();
        String city = userDTO.getCity();
        String cityName = userDTO.getCityName();
        String sysDate = userDTO.getSysDate();
        String ad = userDTO.getAd();
        String paPayToken = userDTO.getPaPayToken();
        String platform = userDTO.getPlatform();
        String accountId = userDTO.getAccountId();
        String mark = userDTO.getMark();
        String id = userDTO.getId();
        String pointsSwitch = userDTO.getPointsSwitch();
        String isOrangebankCust = userDTO.getIsOrangebankCust();
        String invitationCode = userDTO.getInvitationCode();
        String isNew = userDTO.getIsNew();
        String machineId = userDTO.getMachineId();

        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject.put drops a key whose value is null, so any field the user
            // object lacks is absent from the reply.
            jsonObject.put("custName", custName);
            jsonObject.put("account", account);
            jsonObject.put("msgCnt", msgCnt);
            jsonObject.put("token", token);
            jsonObject.put("custId", custId);
            jsonObject.put("mobile", mobile);
            jsonObject.put("city", city);
            jsonObject.put("cityName", cityName);
            jsonObject.put("sysDate", sysDate);
            jsonObject.put("ad", ad);
            jsonObject.put("paPayToken", paPayToken);
            jsonObject.put("platform", platform);
            jsonObject.put("accountId", accountId);
            jsonObject.put("mark", mark);
            // The keys "Id" and "InvitationCode" are capitalised, unlike the others. The page
            // reads these exact names.
            jsonObject.put("Id", id);
            jsonObject.put("pointsSwitch", pointsSwitch);
            jsonObject.put("isOrangebankCust", isOrangebankCust);
            jsonObject.put("InvitationCode", invitationCode);
            jsonObject.put("isNew", isNew);
            jsonObject.put("machineId", machineId);
            mWebPage.getWebView().callJS(callback, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Reads LoginManager's cached location without checking for a logged-in user. The city value
     * is sent under the key "cityName".
     */
    public void getCityName(String callback) {
        JSONObject locJson = null;
        try {
            // 获取位置信息
            String lat = LoginManager.getInstance().getLat();
            String lng = LoginManager.getInstance().getLng();
            String city = LoginManager.getInstance().getCity();
            String address = LoginManager.getInstance().getAddress();
            // 放入json
            locJson = new JSONObject();
            locJson.put("lat", lat);
            locJson.put("lng", lng);
            locJson.put("cityName", city);
            locJson.put("address", address);
            // 将结果返回h5
            mWebPage.getWebView().callJS(callback, locJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：页面预授信接口
     *
     * @param callback
     */
    public void sdkPreCreditInfo(String callback) {
        // Unlike the fallback branches below, a missing user returns before the finally block, so
        // no callback is sent.
        UserDTO userDTO = LoginManager.getInstance().getLoginUser();
        if (userDTO == null) {
            PluginUtil.dealTimeOut(activity, "");
            return;
        }
        // 获取渠道号
        String channel_code = userDTO.getChannel_code();
        // 获取账户id
        String cmbChnlSignNo = userDTO.getAccountId();
        // 预授信信息
        LoginInfo loginInfo = LoginInfo.getInstance();
        String preCreditMsg = loginInfo.getPreCreditMsg();// JSON格式
        String secondMapping = loginInfo.getSecondMapping();
        // 返回数据
        JSONObject preCreditInfo = new JSONObject();
        JSONObject result = new JSONObject();

        JSONObject jsonPara = new JSONObject();
        try {
            // If any of the four inputs is empty, the page gets empty jsonPara and accountId
            // values while code still says "1".
            if (TextUtils.isEmpty(channel_code) || TextUtils.isEmpty(cmbChnlSignNo)
                    || TextUtils.isEmpty(secondMapping) || TextUtils.isEmpty(preCreditMsg)) {
                jsonPara.put("jsonPara", "");
                jsonPara.put("accountId", "");
            } else if (isValidityJson(preCreditMsg) && !"{}".equals(preCreditMsg)) {

                String jsonString = "";
                try {
                    // 预授信信息不是JSON对象时与加密失败一样返回空值
                    JSONObject preCreditJson = new JSONObject(preCreditMsg);
                    result.put("preCreditMsg", preCreditJson);
                    result.put("secondMapping", secondMapping);
                    result.put("channelCode", channel_code);
                    // The encoded text carries preCreditMsg as a nested object, not as a string,
                    // together with secondMapping and channelCode.
                    jsonString = SecurityUtils.RSAEncodeSection(result.toString());
                } catch (Exception e) {
                    jsonString = "";
                } finally {
                    // A thrown exception and an empty encoding are treated the same way. The
                    // accountId is sent only alongside a non-empty jsonPara.
                    if (TextUtils.isEmpty(jsonString)) {
                        jsonPara.put("jsonPara", "");
                        jsonPara.put("accountId", "");
                    } else {
                        jsonPara.put("jsonPara", jsonString);
                        jsonPara.put("accountId", cmbChnlSignNo);
                    }
                }
            } else {
                jsonPara.put("jsonPara", "");
                jsonPara.put("accountId", "");
            }
            preCreditInfo.put("result", jsonPara);
            preCreditInfo.put("code", "1");// 固定返回成功
            preCreditInfo.put("msg", "获取数据成功");// 固定返回成功
        } catch (JSONException ex) {
            // The finally block still runs after this return, so the page may receive the reply
            // with only some keys filled in.
            return;
        } finally {
            // Every path that gets past the login check sends exactly one reply, shaped as
            // {result:{jsonPara, accountId}, code, msg}.
            mWebPage.getWebView().callJS(callback, preCreditInfo.toString());
        }
    }

    /**
     * 描述：登录或注册壹钱包（绑定）, 结果由 BaseWebActivity.onActivityResult 以 {flag, paPayToken} 回调给H5
     *
     * @param callback
     */
    public void loginOrRegistPaOne(String callback) {
        // Nothing is saved or started once the host activity is finishing.
        if (isFinishing()) {
            return;
        }
        // The callback name is saved before the activity starts because this method returns at
        // once. The stored value is what lets the later result reach the right JS function.
        SharedPreferencesUtil.setValue(activity, "callback.preferences", "loginOrRegistPaOne", callback);
        activity.startActivityForResult(new Intent(activity, BundPAOneForFDActivity.class), PluginUtil.BUND_PAONE_FD_RESULT);
    }

    /**
     * 描述：判断字符串是不是json类型
     *
     * @param json
     * @return
     */
    private boolean isValidityJson(String json) {

        // Empty or null input counts as not JSON.
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        char[] strChar = json.substring(0, 1).toCharArray();
        char firstChar = strChar[0];

        // Only the first character is checked: "{abc" passes, while " {}" fails because of its
        // leading space.
        if (firstChar == '{' || firstChar == '[') {
            return true;
        } else {
            return false;
        }
    }

}
