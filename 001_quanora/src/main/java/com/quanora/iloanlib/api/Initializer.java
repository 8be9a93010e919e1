/*
 * Drives one-time startup of the loan SDK. init stores the host activity and application context,
 * then initResources loads the hybrid framework config and starts the third-party device and
 * data-collection SDKs. It may also install the plugin from assets, then asks the framework to
 * check app info; that check leads to a module update check whose result reaches the caller's
 * OnUpdateFinishedListener. The static hasInitPlugin flag, set by initPlugin after an optional MD5
 * comparison of the plugin file, lets later inits skip all of this. clear and exitIloan tear state
 * down, and clear lets the third-party SDKs start again on the next init.
 */
package com.quanora.iloanlib.api;

import android.app.Activity;
import android.content.Context;

import cn.lorreren.android.sdk.DeviceManager;
import cn.pinan.safe.CollectClient;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.listener.CheckInitAppListener;
import com.quanora.framework.pahybrid.manager.GlobalDialog;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.manager.update.ModuleResourceUpdater;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.iloanlib.platform.utils.ActivityHolder;
import com.quanora.iloanlib.platform.utils.CollectDataListener;
import com.quanora.iloanlib.platform.utils.FindMalicAppInfoWork;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.quanora.iloanlib.platform.utils.PAConfigUtil;
import com.quanora.plugin.plugin.APPluginUtils;
import com.tendcloud.tenddata.kpl.TCAgent;

public class Initializer {

    public final String TAG = Initializer.class.getSimpleName();

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static Initializer iLoanInitializer;

    /**
     * Static, so it outlives clear(). It is set to true only by initPlugin, and once true,
     * initResources skips all setup and reports success at once.
     */
    private static boolean hasInitPlugin = false;

    private Initializer() {
    }

    /**
     * 获取Initializer对象实例，整个生命周期只会被创建一次
     *
     * @return Initializer 对象实例，线程安全
     */
    public static synchronized Initializer getInstance() {
        // getInstance is synchronized, so two threads calling at the same time cannot each create
        // an instance here.
        if (iLoanInitializer == null) {
            iLoanInitializer = new Initializer();
        }
        return iLoanInitializer;
    }

    private Activity mActivity; //当前Activity对象

    private Context mApplication;//全局上下文对象,与App生命周期一致

    /**
     * 资源初始化
     *
     * @param activity 传递一个宿主Activity上下文
     * @param listener 负责接收资源更新结果
     */
    public void init(Activity activity,
            OnUpdateFinishedListener listener) {
        // Both fields must be set before initResources, which reads mApplication for resource
        // lookup and mActivity for the dialog and the updater.
        mActivity = activity;
        mApplication = activity.getApplicationContext();
        AppGlobal.versionCode = "302";
        initResources(listener);
    }

    private CollectClient client;

    private static final int GET_RESPONSE = 4385;

    /**
     * 对开普勒基础资源进行初始化操作
     *
     * @param listener 负责接收资源更新结果
     */
    private void initResources(OnUpdateFinishedListener listener) {
        if (!hasInitPlugin) {
            int configId = 0;
            // The config XML is looked up under the library's own package when resources come from
            // the SDK, otherwise under the host app's package name.
            if (IloanLibFactory.selfResources.isSdkResource()) {
                configId = IloanLibFactory.selfResources.getIdentifier(
                        PaemConfigMgr.configName, "xml",
                        "com.quanora.iloanlib");
            } else {
                configId = IloanLibFactory.selfResources.getIdentifier(
                        PaemConfigMgr.configName, "xml",
                        mApplication.getPackageName());
            }
            PAHappy.getInstance().init(mApplication,
                    mApplication.getResources(), configId);

            // Guarded by mThirdSDKHasInit, so repeated init calls start the third-party SDKs only
            // once until clear resets the flag.
            initSDKs();

            // 添加恶意应用信息收集类查找的后台执行
            new FindMalicAppInfoWork(this.mApplication).execute();

            // When resources are not updated remotely, the plugin is installed from the bundled
            // assets before the app info check runs.
            if (!PAConfigUtil.isUpdateResource()) { //从assets安装
                PALog.d(TAG, "从assets目录安装插件");
                APPluginUtils.installPlugin(mApplication);
            }
            // 初始化APP信息
            PAHappy.getInstance().initInfoTask(new CheckInitAppListener() {
                @Override
                public void onInitCompleted(int flag) {
                    // The modified flag is reset on every callback so an earlier run's value does
                    // not carry over; only flag 1 sets it back to true.
                    PAHappy.getInstance().setResourceModified(false);

                    // Flags 0 and 1 both run the module update check and hand it the listener.
                    // Flag 2 closes the dialog, reports error code 2 and finishes every activity.
                    // Any other flag leaves the listener uncalled.
                    switch (flag) {
                        case 1:
                            PAHappy.getInstance().setResourceModified(true);
                            new ModuleResourceUpdater(mActivity,
                                    ModulesManager.getInstance()
                                            .readModuleArrayFromConfig()).checkModulesUpdate(
                                    listener);
                            break;
                        case 0:
                            new ModuleResourceUpdater(mActivity,
                                    ModulesManager.getInstance()
                                            .readModuleArrayFromConfig()).checkModulesUpdate(
                                    listener);
                            break;
                        case 2:
                            // 关闭当前dialog
                            GlobalDialog.closeDialog(mActivity);
                            listener.error(2, "初始化失败", null);
                            // finish掉全部的Activity
                            ActivityHolder.getInstance().finishAllActivity();
                            break;
                    }

                }
            });
        } else {
            listener.success(1, "已初始化过，可以直接进入sdk", null);
        }
    }

    /**
     * Reset by clear, unlike hasInitPlugin, so the third-party SDKs can be started again after a
     * teardown.
     */
    private boolean mThirdSDKHasInit = false;

    /**
     * 其他SDK初始化
     */
    private void initSDKs() {
        if (mThirdSDKHasInit) {
            return;
        }
        // 同盾设备管理初始化
        DeviceManager.init(mApplication);
        // 初始化安全采集库
        client = CollectClient.getInstance(mApplication);
        client.init();
        // The same tag string is passed to start, setCollectDataList and later to stop in clear,
        // so the three must stay equal.
        client.start("kaipule_sdk");
        client.setCollectDataList(new CollectDataListener(), "kaipule_sdk");

        mThirdSDKHasInit = true;
    }

    /**
     * APP插件初始化
     */
    public int initPlugin() {
        // Needs init to have run first, since the plugin MD5 is read through mApplication. Returns
        // -1 when the check is on and the two MD5 values differ, leaving hasInitPlugin false so
        // the next call checks again. Returns 0 otherwise, including when the file MD5 is null and
        // no comparison is made.
        if (!hasInitPlugin) {
            //md5检测开关
            if ("true".equalsIgnoreCase(PAConfig.getConfig("isCheckFileMD5"))) {
                String md5 = ModulesScaner.getInstance().getFileMD5("ILoanPlugin.apk");
                if (md5 != null) {
                    String pmd5 = APPluginUtils.getPluginMD5(mApplication, "ILoanPlugin");
                    if (md5 != null && !pmd5.equals(md5)) {
                        ModuleInfo mo = FinanceDBController.getInstance().getModuleDao()
                                .getModule("ILoanPlugin");
                        // Reports the mismatch through the scanner listener with code 2 and the
                        // module record read from the database, then fails.
                        ModulesScaner.getInstance().getModulesScanListener()
                                .onModuleScanException(2, "资源被篡改", mo, "");
                        return -1;
                    }
                }
            }
            hasInitPlugin = true;
        }
        return 0;
    }

    /**
     * TalkingData设备ID
     *
     * @return 设备ID
     */
    public String getDeviceId(Context ctx) {
        // Delegates to the analytics SDK and returns its device ID for the given context.
        return TCAgent.getDeviceId(ctx);
    }

    public String getTDDeviceInfo(Context context) {
        return DeviceManager.getDeviceInfo(context);
    }

    public void exitIloan() {
        // Only finishes activities; the singleton, its flags and the collection client are kept.
        PALog.d(TAG, "....exitIloan()");
        ActivityHolder.getInstance().finishAllActivity();
    }

    public void clear() {
        // Stops device info and the collection client and drops the activity reference.
        // mApplication, client and hasInitPlugin are kept, so a later init reuses the context and
        // skips setup if initPlugin had already succeeded.
        PALog.d(TAG, "....clear()方法被调用！");
        DeviceManager.finishDeviceInfo();
        if (client != null) {
            client.stop("kaipule_sdk");
        }
        mActivity = null;
        mThirdSDKHasInit = false;
    }

    public CollectClient getClient() {
        // Null until initSDKs has run once.
        return client;
    }
}
