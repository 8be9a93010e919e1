/*
 * Registers and logs in a user against the SDK register endpoint and reports the outcome through
 * an Action callback. A caller builds it with a LoginInfo, may set callbacks with success and
 * error, and then calls execute. execute gathers device, location and encrypted identity fields,
 * saves the location in LoginManager, starts the data collector and posts the form asynchronously
 * with this object as listener. onHttpFinish decodes the server's flag, stores the user on
 * success, and maps each outcome to a result code passed to the Action taken from the request
 * data.
 */
package com.quanora.iloanlib.api;

import android.content.Context;
import android.text.TextUtils;

import cn.pinan.safe.CollectClient;

import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.manager.update.works.IWork;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.httpmanager.HttpBasicMethod;
import com.quanora.iloanlib.platform.utils.AESUtils;
import com.quanora.iloanlib.platform.utils.CollectDataListener;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.DeviceInfoUtils;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.FindMalicAppInfoWork;
import com.quanora.iloanlib.platform.utils.JSONUtils;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.SecurityUtils;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册，并登录，获取用户信息
 */

public class LoginWork implements IWork<UserDTO>, HttpSimpleListener {
    /**
     * 注册并登录标志
     */
    public static final int REGISTER_AND_LOGIN_FLAG = 0;

    /**
     * 登陆成功
     */
    public static final int SUCCESS = 1;


    /**
     * 登录失败
     */
    public static final int ERROR_LOGIN_FAIL = LoginPolicy.ERROR_LOGIN_FAIL;


    /**
     * 设备变更
     */
    public static final int DEVICE_CHANGED = 3;
    /**
     * Set only when the server answers flag "1" with a non-empty data object; it is null until
     * then.
     */
    private UserDTO userDto;

    //构造方法
    public LoginWork(LoginInfo loginInfo) {
        mLoginfo = loginInfo;
    }

    /**
     * Source of every identity and location field sent by execute; its getters are called without
     * a check, so it must be non-null before execute runs.
     */
    private LoginInfo mLoginfo;
    private Action mSuccessAction;
    private Action mErrorAction;

    @Override
    public IWork success(Action<UserDTO> success) {
        // A null callback is replaced by Action.DEFAULT, and returning this lets the calls be
        // chained before execute.
        if (success == null) {
            success = Action.DEFAULT;
        }
        this.mSuccessAction = success;
        return this;
    }

    @Override
    public IWork error(Action error) {
        if (error == null) {
            error = Action.DEFAULT;
        }
        this.mErrorAction = error;
        return this;
    }

    @Override
    public void execute() {
        Context context = AppGlobal.getInstance().getApplicationContext();
        String curVer = CommonUtil.getVersion(context);
        HttpBasicMethod httpMethod = HttpBasicMethod.Factory.create();
        Map<String, String> paramData = new HashMap<String, String>();
        String nowTime = String.valueOf(System.currentTimeMillis());
        String networkType = DeviceInfoUtils.getNetworkType(context);
        // Reads the encrypted flagged-app count that FindMalicAppInfoWork stores, passing the
        // string "0" as the default when nothing is stored.
        String flag_number = (String) SharedPreferencesUtil.getValue(context, FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_NUMBER, "0");
        String malicious_app_cnt = AESUtils.decrypt(flag_number);
        // An empty decrypt result, whatever its cause, is reported as a count of "0".
        if (TextUtils.isEmpty(malicious_app_cnt)) {
            malicious_app_cnt = "0";
        }
        // Mobile, name and ID number are RSA-encoded before they are sent, while the location,
        // channel and device fields go as plain strings.
        paramData.put("mobile", SecurityUtils.RSAEncode(mLoginfo.getLoginMobile()));
        paramData.put("custName", SecurityUtils.RSAEncode(mLoginfo.getLoginCustName())); // 真实姓名
        paramData.put("id", SecurityUtils.RSAEncode(mLoginfo.getLoginId()));
        paramData.put("city", mLoginfo.getLoginCity());
        paramData.put("cityName", mLoginfo.getLoginCity());
        paramData.put("lng", mLoginfo.getLoginLng());
        paramData.put("lat", mLoginfo.getLoginLat());
        paramData.put("channelName", mLoginfo.getLoginChannelId());
        paramData.put("machineId", Initializer.getInstance().getDeviceId(context));
        paramData.put("machineSN", Initializer.getInstance().getDeviceId(context));
        paramData.put("mobileOsVer", "android" + DeviceInfoUtils.getDeviceVersion());
        paramData.put("sdkReturnStr", DeviceInfoUtils.getTDbackInfo(context));
        paramData.put("mobileBrand", DeviceInfoUtils.getDeviceBand());
        paramData.put("isEmulator", DeviceInfoUtils.isEmulator()); //是否是模拟器
        paramData.put("platform", "android");
        paramData.put("os", "A");
        paramData.put("timestamp", nowTime);
        // Encodes the same timestamp that is sent in plain text, joined to the app version by a
        // pipe: time T and version V become "T|V" before encoding.
        paramData.put("kaipuleVer", SecurityUtils.RSAEncode(nowTime
                + "|" + curVer));
        paramData.put("curVer", curVer);
        paramData.put("reqkaipule", "Y");
        paramData.put("connection_type", networkType);
        paramData.put("malicious_app_cnt", malicious_app_cnt);
        paramData.put("address", mLoginfo.getLoginAddress());
        paramData.put("mac", DeviceInfoUtils.getLocalMacAddressFromIp(context));
        paramData.put("packageDate", "20170508");//变更时间
        paramData.put("imei", DeviceInfoUtils.getMobileIMEI(context));
        paramData.put("sparta_deviceid", "");
        String url = EnvHandle.getInstance().getIpHttpsUrl() + "/common/sdkRegister.do";
        // 保存地址信息
        LoginManager.getInstance().setLng(mLoginfo.getLoginLng());
        LoginManager.getInstance().setLat(mLoginfo.getLoginLat());
        LoginManager.getInstance().setCity(mLoginfo.getLoginCity());
        LoginManager.getInstance().setAddress(mLoginfo.getLoginAddress());
        LoginManager.getInstance().setSource(mLoginfo.getLoginChannelId());
        // The collector is started under the "kaipule_sdk" tag with a fresh listener before the
        // request goes out; onHttpFinish repeats this after a successful login, once the customer
        // ID is known.
        CollectClient mCollectClient = Initializer.getInstance().getClient();
        mCollectClient.start("kaipule_sdk");

        CollectDataListener collectDataList = new CollectDataListener();
        mCollectClient.setCollectDataList(collectDataList, "kaipule_sdk");

        httpMethod.sendAsyncHttpRequest(
                "POST",
                url, null, this,
                200, paramData, null,
                REGISTER_AND_LOGIN_FLAG,
                mSuccessAction);
    }

    /**
     * Only requests tagged REGISTER_AND_LOGIN_FLAG are handled, and any other type returns without
     * a callback.
     */
    @Override
    public void onHttpFinish(HttpResponse httpResponse) {
        // The request data must be an Object array with an Integer flag at index 0 and the Action
        // to notify at index 1; any other shape throws here, outside the try block.
        Object[] parseData = (Object[]) httpResponse.getHttpRequest()
                .getData();
        Integer requestType = (Integer) parseData[0];
        switch (requestType) {
            case REGISTER_AND_LOGIN_FLAG:
                HttpActionResponse httpResponses = (HttpActionResponse) httpResponse;
                Action mAction = (Action) parseData[1];
                String responseData = "";
                int flagCode = 200;
                try {
                    // Only a state code of 0 is treated as a usable response, and any other value
                    // is reported as a network error below.
                    flagCode = httpResponses.getStateCode();
                    if (0 == flagCode) {
                        JSONObject jsonobj = (JSONObject) httpResponses.getResponseData();
                        // This is a substring search over the whole JSON text. If "flag" appears
                        // only inside a value, optString returns "" and the last branch runs,
                        // where parseInt("") throws and the catch reports ERROR_LOGIN_FAIL.
                        if (jsonobj.toString().contains("flag")) {
                            String responseCode = jsonobj.optString("flag");//业务状态
                            responseData = jsonobj.optString("msg");//提示信息
                            JSONObject data = jsonobj.optJSONObject("data");
                            // Success needs flag "1" and a data object that is present and not
                            // empty. The user is stored in LoginManager before the callback, so
                            // code run from doAction can read it.
                            if ("1".equals(responseCode) && data != null && !data.toString().equals("{}")) {
                                // 如果成功,返回status为1;
                                userDto = (UserDTO) JSONUtils
                                        .jsonToObject(data, new UserDTO());
                                LoginManager.getInstance().setLoginUser(userDto);
                                Context talkContext = AppGlobal.getInstance().getApplicationContext();
                                TCAgent.onEvent(talkContext, "01-登录", "Kepler0101-登录");
                                CollectClient mCollectClient = Initializer.getInstance().getClient();
                                // Now that the customer ID is known, the collector is tied to it
                                // and started again with a new listener.
                                mCollectClient.setUsrName(userDto.getCustId(), "kaipule_sdk");
                                mCollectClient.start("kaipule_sdk");
                                CollectDataListener collectDataList = new CollectDataListener();
                                mCollectClient.setCollectDataList(collectDataList, "kaipule_sdk");
                                mAction.doAction(SUCCESS, responseData, data);
                                return;
                            } else if ("4".equals(responseCode)) {
                                // Flag "4" is passed on as code 4 and no failure event is logged.
                                mAction.doAction(Integer.parseInt(responseCode), responseData, data);
                                return;
                            } else if ("15".equals(responseCode)) {//设备更换，跳转OTP
                                // Flag "15" becomes DEVICE_CHANGED (3), which SDKExternalAPI
                                // routes to OTP verification, and the server's message is replaced
                                // by a fixed one.
                                mAction.doAction(DEVICE_CHANGED, "设备更换,跳转OTP校验界面", data);
                                return;
                            } else {
                                startTalkingData("业务类错误", "用户身份信息认证失败");
                                // Any other flag is passed on as its integer value, so flag "7"
                                // gives code 7. A non-numeric flag makes parseInt throw and ends
                                // in the catch below.
                                mAction.doAction(Integer.parseInt(responseCode), responseData, data);
                                return;
                            }

                        } else {
                            startTalkingData("系统类错误", "其它错误");
                            responseData = "系统繁忙，请稍候再试";
                        }

                    } else {
                        startTalkingData("系统类错误", "网络连接错误");
                        responseData = "网络异常，请检查网络配置";

                    }
                } catch (Exception e) {
                    // Any exception in the try block, such as a failed cast or parseInt, is
                    // reported with the same network-error message.
                    e.printStackTrace();
                    startTalkingData("系统类错误", "其它错误");
                    responseData = "网络异常，请检查网络配置试";
                }
                // Reached only on failure paths, because every branch that calls back earlier
                // returns. The data passed here is an empty JSONObject, not null.
                mAction.doAction(ERROR_LOGIN_FAIL, responseData, new JSONObject());

        }
    }

    /**
     * Logs a login-failure analytics event whose map holds the single pair given: the error
     * category as key and its detail as value.
     */
    private void startTalkingData(String key, String value) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        Context talkContext = AppGlobal.getInstance().getApplicationContext();
        TCAgent.onEvent(talkContext, "01-登录", "Kepler0102-登录失败", map);
    }

}
