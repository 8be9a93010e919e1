/*
 * Logs a user in with a phone number and password and, on success, opens the home activity. A
 * button click runs check, then shows a progress dialog and calls UMLogin. UMLogin builds form
 * pairs with RSA-encoded credentials, device data and fixed location values, and posts them
 * through HttpPostTask. The reply comes back to mHandler, whose dispatchMsg closes the dialog and
 * parses the JSON. It then either stores the UserDTO in LoginManager and starts IloanHomeActivity
 * or shows a toast. needLoginState returns false for this screen.
 */
package com.quanora.iloanlib.platform.components.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.platform.activity.BaseHeaderActiivity;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.DeviceHandle;
import com.quanora.iloanlib.platform.utils.DeviceInfoUtils;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.HttpPostTask;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.SecurityUtils;
import com.quanora.iloanlib.platform.utils.ToastUtil;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * LoginForUMActivity This class handles the UM login.
 */
@SuppressLint("ShowToast")
public class LoginForUMActivity extends BaseHeaderActiivity {

    private ImageButton phoneNumDelBtn;
    private Button loginBtn;

    private String uId, password;
    private EditText uIdEdt, passwordEdt;

    private UserDTO userDto = null;

    // UM登录请求的标识，用于区分Handler消息类型
    private static final int UM_LOGIN_URL_FLAG = 0;

    /**
     * These location values are sent with every login and copied into LoginManager. Nothing in
     * this class changes them, so these defaults are always what gets sent.
     */
    private String city = "深圳市";// 默认为深圳
    private String curLon = "114.1019";
    private String curLat = "22.5671";
    private String addressBD = "示例省示例市示例区示例路1号";// 默认地址

    public static int isSilence = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TCAgent is set up here and told to report uncaught exceptions; onPause reports page
        // changes to the same agent.
        TCAgent.init(getApplicationContext());
        TCAgent.setReportUncaughtExceptions(true);
        initTitleBar();
        initData();
    }

    @Override
    protected int getHeadViewID() {
        return R.id.headView;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.login_for_um;
    }

    private void initTitleBar() {
        headView.setTitle("登录");
    }

    /*
     * 初始化状态
     */
    @SuppressLint("NewApi")
    private void initData() {

        loginBtn = (Button) findViewById(R.id.loginBtn);

        uIdEdt = (EditText) findViewById(R.id.loginPhoEdt);
        passwordEdt = (EditText) findViewById(R.id.loginPwdEdt);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uId = uIdEdt.getText().toString().trim();
                password = passwordEdt.getText().toString().trim();
                // The progress dialog opens only after validation passes, and dispatchMsg closes
                // it when the reply arrives.
                if (check()) {
                    CustomDialogFactory.showProcessDialog(LoginForUMActivity.this);// 进度框
                    UMLogin();// 发起统一登录的请求
                }
            }
        };
        loginBtn.setOnClickListener(clickListener);
    }

    /**
     * UM登录的提交
     */
    private void UMLogin() {
        // 公共参数区
        String curVer = DeviceInfoUtils.getDeviceVersion();// 版本号
        String machineSN = Initializer.getInstance().getDeviceId(this);// 设备号
        String isEmulator = DeviceInfoUtils.isEmulator();// 是否模拟器

        ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
        pairList.add(new BasicNameValuePair("platform", "android"));
        // Only the phone number and the password are RSA-encoded; every other pair is sent as
        // plain form data.
        pairList.add(new BasicNameValuePair("mobile", SecurityUtils
                .RSAEncode(uId)));// 已加密
        pairList.add(new BasicNameValuePair("key", SecurityUtils
                .RSAEncode(password)));
        pairList.add(new BasicNameValuePair("machineSN", machineSN));
        pairList.add(new BasicNameValuePair("_UMLOGINVER", "2.0"));
        pairList.add(new BasicNameValuePair("isEmulator", isEmulator));
        pairList.add(new BasicNameValuePair("curVer", curVer));
        pairList.add(new BasicNameValuePair("os", "A"));
        pairList.add(new BasicNameValuePair("_RSAVER", "2.1.0"));
        pairList.add(new BasicNameValuePair("mobileOsVer", "android"
                + DeviceHandle.getInstance().getOsVer()));
        pairList.add(new BasicNameValuePair("mobileBrand", DeviceHandle
                .getInstance().getDeviceBand()));
        pairList.add(new BasicNameValuePair("sdkReturnStr", DeviceInfoUtils
                .getTDbackInfo(this)));
        pairList.add(new BasicNameValuePair("lng", this.curLon));
        pairList.add(new BasicNameValuePair("lat", this.curLat));
        pairList.add(new BasicNameValuePair("address", this.addressBD));
        pairList.add(new BasicNameValuePair("city", this.city));

        // The same four location values are stored in LoginManager, so it holds exactly what this
        // login request sent.
        LoginManager.getInstance().setLng(curLon);
        LoginManager.getInstance().setLat(curLat);
        LoginManager.getInstance().setCity(city);
        LoginManager.getInstance().setAddress(addressBD);

        String url = EnvHandle.getInstance().getIpHttpsUrl() + "/V2/login/umLogin.do";
        // HttpPostTask is given mHandler and UM_LOGIN_URL_FLAG; dispatchMsg matches that flag on
        // msg.what and reads msg.obj as the reply string.
        new HttpPostTask(url, mHandler, UM_LOGIN_URL_FLAG).execute(pairList);

    }

    // 请求网络请求处理线程
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            dispatchMsg(msg);
            super.handleMessage(msg);
        }
    };

    private void dispatchMsg(Message msg) {
        try {
            switch (msg.what) {
            // 登录
            case UM_LOGIN_URL_FLAG:
                // The dialog is closed before any parsing, so it goes away whatever the reply
                // turns out to be.
                CustomDialogFactory.closeProcessDialog(); // 取消进度框

                // A null or non-String obj, malformed JSON, or a missing flag, msg or data key
                // throws. All of these land in the catch below, which shows the generic failure
                // toast.
                String json = (String) msg.obj;
                PALog.i(TAG, "login+" + json);
                // Plain substring checks pick the branch. Text containing flag is parsed as JSON,
                // and text containing html or HTML is treated as a network error page. Anything
                // else ends with the dialog closed and no message shown.
                if (json.contains("flag")) {
                    JSONObject replyJson = new JSONObject(json);
                    String flag = replyJson.getString("flag");
                    String returnMsg = replyJson.getString("msg");
                    // Only flag "1" counts as success, and "3" shows a fixed not-registered toast.
                    // Every other flag shows the server's msg text, so the 15, 8, 7 and 10
                    // branches behave the same as the final else.
                    if ("1".equals(flag)) {
                        // The data object is mapped onto a new UserDTO, and LoginManager keeps it
                        // as the logged-in user before the home screen starts.
                        userDto = (UserDTO) CommonUtil.jsonToObject(
                                replyJson.getJSONObject("data"), new UserDTO());
                        LoginManager.getInstance().setLoginUser(userDto);
                        // 通过Intent打开首页
                        Intent intent = new Intent(this, IloanHomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if ("3".equals(flag)) {
                        ToastUtil.showToast(getApplicationContext(), "尚未注册，请先注册",
                                Toast.LENGTH_LONG);
                    } else if ("15".equals(flag)) {
                        ToastUtil.showToast(getApplicationContext(), returnMsg, Toast.LENGTH_LONG);
                    } else if ("8".equals(flag)) {
                        ToastUtil.showToast(getApplicationContext(), returnMsg, Toast.LENGTH_LONG);
                    } else if ("7".equals(flag)) {
                        ToastUtil.showToast(getApplicationContext(), returnMsg, Toast.LENGTH_LONG);
                    } else if ("10".equals(flag)) {
                        ToastUtil.showToast(getApplicationContext(), returnMsg, Toast.LENGTH_LONG);
                    } else {
                        ToastUtil.showToast(getApplicationContext(), returnMsg, Toast.LENGTH_LONG);
                    }
                } else if (json.contains("html") || json.contains("HTML")) {
                    ToastUtil.showToast(getApplicationContext(), "网络异常，请确保手机网络打开", Toast.LENGTH_LONG);
                }
                break;
            default:
                break;
            }

        } catch (Exception e) {
            ToastUtil.showToast(getApplicationContext(), "登录失败，01", Toast.LENGTH_LONG);
        }
    }

    private void saveLogin() {
    }

    /**
     * Re-reads and trims both fields itself, so the result does not depend on the click handler
     * having done so. A 10-digit phone number fails the second rule. The password "abc12" (5
     * characters) fails while "abc123" passes, and any symbol such as @ fails.
     */
    private boolean check() {
        uId = uIdEdt.getText().toString().trim();
        password = passwordEdt.getText().toString().trim();
        if (TextUtils.isEmpty(uId)) {
            ToastUtil.showToast(getApplicationContext(), "手机号不能为空", Toast.LENGTH_LONG);
            return false;
        } else if (!Pattern.matches("^\\d{11}$", uId)) {
            ToastUtil.showToast(getApplicationContext(), "手机号必须为11位数字", Toast.LENGTH_LONG);
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG);
            return false;
        } else if (!Pattern.matches("^[A-Za-z0-9]{6,16}$", password)) {
            ToastUtil.showToast(getApplicationContext(), "密码为6-16位数字或字母", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
        // Pairs with the TCAgent setup in onCreate to record page changes.
        TCAgent.onPause(this);// 统计页面跳转
    }

    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected boolean needLoginState() {
        return false;
    }
}
