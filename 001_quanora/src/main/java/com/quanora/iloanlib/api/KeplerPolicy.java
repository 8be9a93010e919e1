/*
 * Bundles startup settings for the SDK. Builder collects UI info, two environment strings and an
 * auth mode, and build copies them into a KeplerPolicy. prepare applies the environment, saves the
 * auth mode to shared preferences and hands off to Initializer, which reports the update result to
 * an Action. check validates the settings locally, and destroy clears the UI info.
 */
package com.quanora.iloanlib.api;

import android.app.Activity;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.manager.GlobalDialog;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;

/**
 * 开普勒初始化策略类<br/>
 * Builder为参数类，对初始化策略参数进行封装<br/>
 * 通过{@link #prepare(Activity, Action)}执行初始化流程<br/>
 * Action负责返回初始化结果<br/>
 */
public class KeplerPolicy {

    /**
     * Name of the shared-preferences store where prepare writes the auth mode under the key
     * "eauth_mode".
     */
    public static final String PREFERENCES_EAUTHMODE = "eauth_mode_sp";

    public static final String TITLEBAR_COLOR = "titlebarcolor";

    public static final String LOGO_URL = "logourl";

    public static final String PRO_NAME = "proName";

    /**
     * 按钮颜色
     */
    public static final String BUTTON_COLOR = "buttonColor";

    /**
     * Environment name constants; none of them is read within this class.
     */
    public static final String STG1 = "stg1";
    public static final String STG2 = "stg2";
    public static final String STG3 = "stg3";
    public static final String STG4 = "stg4";
    public static final String STG5 = "stg5";
    public static final String PRD = "prd";


    /**
     * 配置对象<br/>
     * 里面保存了所有配置参数，使用Builder模式<br/>
     */
    private PageUIInfo mPageUIInfo;
    /**
     * 测试环境配置<br/>
     * 注意：生产环境不能配置为测试环境<br>
     */
    private String ssEnv = "";
    /**
     * Both default to empty, but the constructor overwrites them with the builder's values, which
     * stay null unless setEnv is called. check and prepare use TextUtils.isEmpty, so null and
     * empty are treated alike.
     */
    private String pafEnv = "";

    /**
     * 操作结果回调
     */
    private Action mAction;

    // 认证方式
    private int eauthMode;

    private KeplerPolicy(Builder builder) {
        // Copies the builder's fields; mAction stays null until prepare runs.
        this.mPageUIInfo = builder.mPageUIInfo;
        this.ssEnv = builder.ssEnv;
        this.pafEnv = builder.pafEnv;
        this.eauthMode = builder.eauthMode;
    }

    /**
     * 准备工作<br/>
     * 环境配置-保存认证方式-资源初始化流程<br/>
     */
    protected boolean prepare(Activity activity, Action action) {
        // A null action is replaced by Action.DEFAULT so the update callback created in initialize
        // never calls through null.
        if (action == null) {
            action = Action.DEFAULT;//action为空使用默认实现
        }
        mAction = action;

        // The environment is reset only when both strings are non-empty; if either is missing, the
        // current environment stays.
        if (!TextUtils.isEmpty(ssEnv) && !TextUtils.isEmpty(pafEnv)) {
            PaemConfigMgr.resetEnv(activity, ssEnv, pafEnv);
        }
        
        SharedPreferencesUtil.setValue(activity, PREFERENCES_EAUTHMODE,
                "eauth_mode", eauthMode);

        // mAction must be stored before this call, since the listener created in initialize reads
        // it when the update finishes. The method returns false on every path.
        initialize(activity);

        return false;
    }


    /**
     * 调用Initializer进行资源初始化<br/>
     * 初始化结果通过Action回调<br/>
     *
     * @param activity Activity
     */
    protected final void initialize(final Activity activity) {
        Initializer.getInstance()
                .init(activity, new OnUpdateFinishedListener() {
                    @Override
                    public void onUpdateFinished(int errorFlag, String message,
                            Object content) {
                        // Closes the dialog before forwarding the flag and message; the content
                        // object from the update is dropped and null is passed on.
                        GlobalDialog.closeDialog(activity);
                        mAction.doAction(errorFlag, message, null);
                    }
                });
    }

    /**
     * 释放KeplerPolicy持有的资源和配置信息<br/>
     * 注意：KeplerPolicy包含敏感信息，请在使用后及时销毁<br/>
     */
    public void destroy() {
        // After destroy, check reports the missing-configuration message because mPageUIInfo is
        // null.
        if (mPageUIInfo != null) {
            mPageUIInfo.clean();
            mPageUIInfo = null;
        }
    }

    /**
     * 检测配置参数的合理<br/>
     * 本地参数检测<br/>
     *
     * @return 返回空字符串，校验通过
     */
    public String check() {
        // Passes only when both environment strings are non-empty and page info is set; an empty
        // return value means the check passed.
        if (TextUtils.isEmpty(ssEnv) || TextUtils.isEmpty(pafEnv)
                || mPageUIInfo == null) {
            return "没有设置环境配置";
        }

        return "";
    }

    /**
     * 开普勒初始化配置参数类，使用Builder模式<br/>
     * <p/>
     * 作为KeplerPolicy帮助类使用<br/>
     */
    public static class Builder {

        /**
         * 配置对象<br/>
         * 里面保存了所有配置参数，使用Builder模式<br/>
         */
        private PageUIInfo mPageUIInfo;

        /**
         * 测试环境配置<br/>
         * 注意：生产环境不能配置为测试环境<br>
         */
        private String ssEnv;
        private String pafEnv;

        /**
         * 认证方式,默认为2
         */
        private int eauthMode = 2;

        public Builder() {
        }

        /**
         * Copies every setting from an existing policy, including its eauthMode.
         */
        private Builder(KeplerPolicy policy) {
            this.mPageUIInfo = policy.mPageUIInfo;
            this.ssEnv = policy.ssEnv;
            this.pafEnv = policy.pafEnv;
            this.eauthMode = policy.eauthMode;
        }

        /**
         * 设置PageUIInfo<br/>
         * 开普勒风格定制参数<br/>
         *
         * @param pageUIInfo 开普勒界面定制参数
         * @return 设置PageUIInfo成功，返回当前Builder实例
         */
        public Builder setPageInfo(PageUIInfo pageUIInfo) {
            this.mPageUIInfo = pageUIInfo;
            return this;
        }

        /**
         * 设置测试环境<br/>
         * 该配置主要用在测试环境配置<br/>
         * 注意：生产环境请删除该配置参数<br/>
         * @param ssEnv 核心网关测试环境参数
         * @param pafEnv PAF服务参数
         * @return 测试环境地址设置完成，返回当前Builder实例
         */
        public Builder setEnv(String ssEnv, String pafEnv) {
            this.ssEnv = ssEnv;
            this.pafEnv = pafEnv;
            return this;
        }

        /**
         * 设置认证方式<br/>
         * 已废弃，传入的参数不生效<br/>
         *
         * @param eauthMode 认证方式
         * @return 当前Builder实例
         */
        @Deprecated
        public Builder setEauthMode(int eauthMode) {
            // The argument is ignored, so a Builder made with the public constructor always
            // carries eauthMode 2.
            return this;
        }

        /**
         * 构造KeplerPolicy对象<br/>
         * 原有Builder依然可以使用<br/>
         *
         * @return KeplerPolicy实例对象
         */
        public KeplerPolicy build() {
            // Fields are copied by reference, so the builder and the policy share the same
            // PageUIInfo object, which destroy then cleans.
            return new KeplerPolicy(this);
        }
    }
}
