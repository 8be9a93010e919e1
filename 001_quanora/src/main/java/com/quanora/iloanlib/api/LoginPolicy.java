/*
 * Validates and carries out a login. Builder supplies a LoginInfo, and check reads its customer,
 * contact and location fields, returning the first validation message or an empty string. login
 * shows a wait dialog and runs LoginWork with the caller's Action for both outcomes, and the two
 * start methods open the home or OTP screens. destroy clears the login data, LoginManager's state
 * and Initializer's third-party SDK state.
 */
package com.quanora.iloanlib.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quanora.framework.pahybrid.manager.GlobalDialog;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.OTPV2CheckActivity;
import com.quanora.iloanlib.platform.utils.CardValidateUtils;
import com.quanora.iloanlib.platform.utils.LoginManager;

/**
 * i贷登录策略类<br/>
 * 通过{@link #check()}校验登录参数<br/>
 * 通过login执行登录，结果通过Action回调<br/>
 *
 */
public class LoginPolicy {

    /**
     * Public result codes; none of them is read within this class.
     */
    public static final int SUCCESS = 1;

    public static final int ERROR_LOGIN_FAIL = 2;

    public static final int DEVICE_CHANGED = 3;

    private LoginInfo mLoginInfo;

    /**
     * Filled only by check, so check must run before startOTPVerifyActivity or the OTP screen gets
     * null extras.
     */
    private String mobile;
    private String channelId;

    private LoginPolicy(Builder builder) {
        this.mLoginInfo = builder.mLoginInfo;
    }

    /**
     * 检测参数非空
     *
     * @param mobile   手机号
     * @param custName 姓名
     * @param id       证件号码
     * @param channelId 渠道号
     * @param lng      经度
     * @param lat      纬度
     * @param city     城市
     * @param address  地址
     * @return 校验通过返回空字符串，否则返回提示信息
     */
    private String paramNotEmpty(String mobile, String custName, String id,
            String channelId, String lng, String lat, String city,
            String address) {

        // Fields are tested in a fixed order and the first failure is returned. For example, a
        // 10-character mobile yields the mobile message even when every other field is also empty.
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
            return "请输入合法客户手机号";
        }
        if (TextUtils.isEmpty(custName)) {
            return "请输入合法客户姓名";
        }
        if (TextUtils.isEmpty(address)) {
            return "请输入合法地址信息";
        }
        if (TextUtils.isEmpty(city)) {
            return "请输入合法城市名称";
        }
        if (TextUtils.isEmpty(lat)) {
            return "请输入合法纬度";
        }
        if (TextUtils.isEmpty(lng)) {
            return "请输入合法经度";
        }
        if (TextUtils.isEmpty(channelId)) {
            return "请输入合法渠道标识";
        }
        // The ID number is checked last, only after every non-empty test has passed.
        Boolean isValidate = CardValidateUtils.checkIdcard(id);

        if (!isValidate) {
            return "请输入合法客户身份证";
        }

        return "";
    }

    /**
     * 启动开普勒入口
     *
     * @param activity 上下文
     */
    public void startIloanActivity(Context activity) {
        Intent intent = new Intent(activity, IloanHomeActivity.class);
        // NEW_TASK lets the start succeed when a non-activity Context is passed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 启动过检页入口
     *
     * @param activity 宿主activity
     */
    public void startOTPVerifyActivity(Context activity) {
        Intent intent = new Intent(activity,
                OTPV2CheckActivity.class);
        intent.putExtra("phone", mobile);
        intent.putExtra("channelId", channelId);
        intent.putExtra("classtype", "plugin");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 释放LoginPolicy持有的资源和配置信息<br/>
     * 注意：LoginPolicy包含敏感信息，请在使用后及时销毁<br/>
     */
    public void destroy() {
        if (mLoginInfo != null) {
            mLoginInfo.clean();
            mLoginInfo = null;
        }

        // Beyond this policy's own LoginInfo, also clears LoginManager data and Initializer's
        // device and collection SDK state, so initSDKs runs again on the next Initializer.init.
        LoginManager.getInstance().clearLoginData();

        Initializer.getInstance().clear();
    }

    protected void login(Activity activity, Action action) {
        // A null or finishing activity returns without calling the action, so the caller gets no
        // result.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        GlobalDialog.showDialog(activity, null, "请稍等...");
        // The same Action receives both the error and the success result.
        new LoginWork(mLoginInfo).error(action).success(action).execute();
    }

    public String check() {
        // Requires mLoginInfo to be set through the Builder and not yet cleared by destroy;
        // otherwise this dereference fails.
        mobile = mLoginInfo.getLoginMobile();
        channelId = mLoginInfo.getLoginChannelId();
        String name = mLoginInfo.getLoginCustName();
        String id = mLoginInfo.getLoginId();

        String lng = mLoginInfo.getLoginLng();
        String lat = mLoginInfo.getLoginLat();
        String city = mLoginInfo.getLoginCity();
        String address = mLoginInfo.getLoginAddress();

        return paramNotEmpty(mobile, name, id, channelId, lng,
                lat, city, address);
    }

    public static class Builder {

        /**
         * 登录参数封装对象
         */
        private LoginInfo mLoginInfo;

        public Builder setLoginInfo(LoginInfo loginInfo) {
            this.mLoginInfo = loginInfo;
            return this;
        }

        public LoginPolicy build() {
            // A builder without setLoginInfo yields a policy whose check and login get a null
            // LoginInfo.
            return new LoginPolicy(this);
        }
    }
}
