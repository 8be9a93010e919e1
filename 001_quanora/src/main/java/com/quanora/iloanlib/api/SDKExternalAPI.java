/*
 * Entry point a host app uses to launch the loan SDK. The caller sets an Activity, a KeplerPolicy,
 * a LoginPolicy and two callbacks through chained setters on the shared instance, then calls
 * start. start debounces repeat calls, validates the policies, runs KeplerPolicy.prepare and, when
 * the modules are ready, LoginPolicy.login, then opens the loan or OTP screen on the UI thread.
 * destroySelf releases the SDK and the policies, and exit drops the shared instance.
 */
package com.quanora.iloanlib.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.manager.GlobalDialog;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.iloanlib.platform.components.login.AddIdentityActivity;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.tendcloud.tenddata.kpl.TCAgent;

/**
 * 自有app调用iloan的API
 */
public class SDKExternalAPI {

    private static final String TAG = "SDKExternalAPI";

    private Activity mActivity;
    private KeplerPolicy mKeplerPolicy;
    private LoginPolicy mLoginPolicy;
    /**
     * start and checkBeforeStartSDK call both callbacks without null checks, so error and success
     * need to be set before start.
     */
    private Action mErrorAction;
    private Action mSuccessAction;

    public static final int INIT_FAILED_KEPLER_POLICY_IS_NULL = 10;
    private static final int INIT_FAILED_KEPLER_POLICY_PARAM_ERROR = 11;
    public static final int INIT__FAILED_LOGIN_POLICY_IS_NULL = 21;
    private static final int INIT__FAILED_LOGIN_POLICY_PARAM_ERROR = 21;
    public static final int IDENTITY_REQUEST_CODE = 30;
    public static final String IDENTITY_REQUEST_PARAMETER = "mobile";
    public static final String IDENTITY_RESULT_NAME = "name";
    public static final String IDENTITY_RESULT_ID = "id";

    //单例
    private static volatile SDKExternalAPI instance = null;

    /**
     * Static, so the debounce window carries over after exit() and into a new instance.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    private SDKExternalAPI() {
    }

    public static SDKExternalAPI getInstance() {
        if (instance == null) {
            synchronized (SDKExternalAPI.class) {
                if (instance == null) {
                    instance = new SDKExternalAPI();
                }
            }
        }
        return instance;
    }

    public SDKExternalAPI fromActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public SDKExternalAPI prepare(KeplerPolicy policy) {
        mKeplerPolicy = policy;
        return this;
    }

    public SDKExternalAPI login(LoginPolicy policy) {
        mLoginPolicy = policy;
        return this;
    }

    public SDKExternalAPI error(Action action) {
        mErrorAction = action;
        return this;
    }

    public SDKExternalAPI success(Action action) {
        mSuccessAction = action;
        return this;
    }

    public void start() {
        long curClickTime = System.currentTimeMillis();
        // Calls less than 1000 ms apart are dropped, but the time is still updated: with calls
        // every 600 ms, only the first is accepted.
        if ((curClickTime - lastClickTime) < MIN_CLICK_DELAY_TIME) {
            PALog.e(TAG, "SDK调用间隔时间小于最小时间间隔, 屏蔽此次调用请求!");
            lastClickTime = curClickTime;
            return;
        }
        lastClickTime = curClickTime;
        // Policy problems are reported through the error callback, whereas a null or finishing
        // Activity ends start with no callback at all.
        boolean checkResult = checkBeforeStartSDK();
        if (!checkResult) {
            return;
        }

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        GlobalDialog.showDialog(mActivity, null, "请稍等...");
        PALog.i(TAG, "资源初始化开始");
        // Initialised before prepare, because prepare's outcome is judged by whether the home and
        // plugin modules report themselves ready.
        IloanLibFactory.init(mActivity.getApplicationContext(), "ILoanLib_1.0.0");
        mKeplerPolicy.prepare(mActivity, new Action() {
            @Override
            public void doAction(final int code, final String msg, final Object data) {
                // Login runs only if prepare did not return DEVICE_CHANGED and both modules are
                // ready. Otherwise the error callback gets prepare's code with a fixed message,
                // and prepare's own message goes only to the log.
                if (code != LoginWork.DEVICE_CHANGED && ModulesManager.getInstance().isHomeModuleInited() &&
                        ModulesManager.getInstance().isPluginModuleInit()) {
                    PALog.i(TAG, "资源初始化完成");
                    TCAgent.onEvent(mActivity, "00-" + "启动", "0002SDK启动");
                    mLoginPolicy.login(mActivity, new Action() {
                        @Override
                        public void doAction(final int code, final String msg, final Object data) {
                            // Posted so that the dialog and screen changes run on the UI thread,
                            // whatever thread the login callback arrives on.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalDialog.closeDialog(mActivity);
                                    if (code == LoginWork.SUCCESS) {
                                        mLoginPolicy.startIloanActivity(mActivity);
                                        mSuccessAction.doAction(code, msg, data);
                                        PALog.i(TAG, "进入iLoan成功：" + msg);
                                    } else if (code == LoginWork.DEVICE_CHANGED) {
                                        mLoginPolicy.startOTPVerifyActivity(mActivity);
                                        mSuccessAction.doAction(code, msg, data);
                                        PALog.i(TAG, "进入iLoan成功：" + msg);
                                    } else {
                                        mErrorAction.doAction(code, msg, data);
                                        PALog.i(TAG, "进入iLoan失败：" + msg);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mErrorAction.doAction(code, "初始化失败 请重新启动", data);
                            PALog.i(TAG, "资源初始化失败：" + msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * 在开始引导SDK主页面前检测参数
     */
    private boolean checkBeforeStartSDK() {
        // Checks stop at the first problem, so only one error is reported: no KeplerPolicy gives
        // 10, a KeplerPolicy.check() message 11, no LoginPolicy 21, and a LoginPolicy.check()
        // message 1.
        if (mKeplerPolicy == null) {
            mErrorAction.doAction(INIT_FAILED_KEPLER_POLICY_IS_NULL, "没有设置 KeplerPolicy", null);
            return false;
        } else {
            String checkResult = mKeplerPolicy.check();
            if (!TextUtils.isEmpty(checkResult)) {
                mErrorAction.doAction(INIT_FAILED_KEPLER_POLICY_PARAM_ERROR, checkResult, null);
                return false;
            }
        }

        if (mLoginPolicy == null) {
            mErrorAction.doAction(INIT__FAILED_LOGIN_POLICY_IS_NULL, "没有设置 mLoginPolicy", null);
            return false;
        } else {
            String checkResult = mLoginPolicy.check();
            if (!TextUtils.isEmpty(checkResult)) {
                mErrorAction.doAction(1, checkResult, null);
                return false;
            }
        }

        return true;
    }

    /**
     * 已弃用, 空实现
     */
    @Deprecated
    public void destroy() {
    }

    public void destroySelf() {
        destroySelf("");
    }

    public void destroySelf(Object data) {
        // Closed while mActivity is still set, before it is cleared below.
        GlobalDialog.closeDialog(mActivity);
        IloanLibFactory.exit();

        if (mLoginPolicy != null) {
            mLoginPolicy.destroy();
        }
        if (mKeplerPolicy != null) {
            mKeplerPolicy.destroy();
        }

        if (mActivity != null) {
            mActivity = null;
        }

        if (mSuccessAction != null) {
            // The exit is reported to the success callback with code 500 and the given data, which
            // is "" for the no-argument form.
            mSuccessAction.doAction(500, "退出SDK", data);
        }
    }

    /**
     * 外部程序退出或者结束业务时调用
     */
    public static void exit() {
        if (instance != null) {
            // Only the shared reference is dropped, since destroySelf is what releases the
            // policies and Activity. The next getInstance builds an instance with every field
            // unset.
            instance = null;

            PALog.i(TAG, "SDKExternalAPI.instance = null!");
        }
    }

    /**
     * 接入方为SDK提供用户姓名和证件号码的接口
     */
    public void startIdentityActivity() {
        // Identity data comes from the shared LoginInfo, and mActivity must already be set through
        // fromActivity because it shows the toast and launches the screen.
        LoginInfo loginInfo = LoginInfo.getInstance();
        String mobile = loginInfo.getLoginMobile();
        String id = loginInfo.getLoginId();
        String name = loginInfo.getLoginCustName();
        // Without a mobile number the screen is not opened, and only a toast is shown.
        if (TextUtils.isEmpty(mobile)) { //手机号为空
            Toast.makeText(mActivity, "请输入合法客户手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The identity screen may come before start(): it needs the SDK's resources as well.
        IloanLibFactory.init(mActivity.getApplicationContext(), "ILoanLib_1.0.0");
        Intent identityIntent = new Intent(mActivity, AddIdentityActivity.class);
        identityIntent.putExtra("mobile", mobile);
        identityIntent.putExtra("id", id);
        identityIntent.putExtra("name", name);
        // The host Activity gets the result under request code IDENTITY_REQUEST_CODE (30).
        mActivity.startActivityForResult(identityIntent, IDENTITY_REQUEST_CODE);
    }

    public KeplerPolicy getKeplerPolicy() {
        return mKeplerPolicy;
    }
}
