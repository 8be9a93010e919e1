/*
 * Starts up the hybrid framework and tracks module state in a lazily created singleton. init runs
 * once per process: it stores the application context, shares it with AppGlobal, loads PAConfig,
 * starts TCAgent tracking and records its device id, then sets up HttpCore and security logging
 * from config flags. The version and module methods read PAConfig and FinanceDBController, so init
 * must come first. The app version is compared with the "app_version" config row, module manifests
 * are loaded through ModulesScaner for modules found in the database, and pre-bundled module ids
 * are collected from the packaged config into an in-memory set.
 */
package com.quanora.framework.pahybrid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.HttpCore;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.listener.CheckInitAppListener;
import com.quanora.framework.pahybrid.listener.ModulesRequestListener;
import com.quanora.framework.pahybrid.listener.ModulesScanListener;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.utils.MD5;
import com.quanora.iloanlib.api.LoginInfo;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PAHappy {
    private static String TAG = PAHappy.class.getSimpleName();
    private static PAHappy sInstance;
    private Context applicationContext;

    /**
     * Returned as the live set by getPreCompressModules, so callers add to and read the same
     * instance.
     */
    private Set<String> preCompressModules = new HashSet<String>();// 需要压缩包解压的模块

    private Set<String> preModules = new HashSet<String>();
    private StringBuilder mUpdateInfiBuilder;
    private ModuleInfo mModuleInfo;
    private String mLastModuleId;

    public static PAHappy getInstance() {
        if (sInstance == null) {
            synchronized (PAHappy.class) {
                if (sInstance == null) {
                    sInstance = new PAHappy();
                }
            }
        }
        return sInstance;
    }

    private PAHappy() {
    }

    /**
     * 初始化对象
     *
     * @param context
     * @param id      固化在应用包中的 config id
     */
    public void init(Context context, Resources rs, int id) {
        // The guard makes later calls do nothing, so a second call with other Resources or another
        // config id has no effect.
        if (applicationContext != null) {
            return;
        }

        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep the Activity from being garbage collected.
        if (context instanceof Activity) {
            applicationContext = context.getApplicationContext();
        } else {
            applicationContext = context;
        }

        // Set before PAConfig.init so the AppGlobal path and handler getters already have a
        // context.
        AppGlobal.getInstance().setApplicationContext(applicationContext);

        // 初始化PAConfig信息
        PAConfig.init(applicationContext, rs, id);

        // Begin KPL TD Tracking
        String kepler_LoginChannelID = LoginInfo.getInstance()
                .getLoginChannelId();

        // A null or empty login channel id falls back to "kepler".
        TCAgent.init(context,
                PaemConfigMgr.isPrdEnv() ? Constant.kKPLTD_Appid_Product : Constant.kKPLTD_Appid_Test,
                TextUtils.isEmpty(kepler_LoginChannelID) ? "kepler" : kepler_LoginChannelID);

        TCAgent.setReportUncaughtExceptions(true);

        // setup deviceId  注册设备获取Deviceid
        getInstance().setDeviceId(getDeviceId(context));

        // Only the exact lowercase "true" turns on HTTPS verification; a missing value or "TRUE"
        // passes false. The IS_SECURITY_LOG flag below follows the same rule.
        if ("true".equals(PAConfig.getConfig("IS_VERIFY_HTTPS"))) {
            HttpCore.init(applicationContext, true);
        } else {
            HttpCore.init(applicationContext, false);
        }
        PALog.IS_SECURITY_LOG = "true".equals(PAConfig
                .getConfig("IS_SECURITY_LOG"));

    }

    public void initInfoTask(CheckInitAppListener listener) {
        // Each call creates and starts a new InitTask that receives the listener, so two calls
        // start two tasks.
        InitTask mInitTask = new InitTask(listener);
        mInitTask.start();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * 保存当前版本信息
     */
    public void persistAppVersion() {
        String curApkVersion = AppGlobal.versionCode;

        String lastApkVersion = FinanceDBController.getInstance()
                .getFinanceConfigDao().getConfig("app_version");
        // Writes only when nothing is stored or the stored value differs; for example, stored "12"
        // with current "13" writes "13".
        if (TextUtils.isEmpty(lastApkVersion)
                || !lastApkVersion.equals(curApkVersion)) {
            FinanceDBController.getInstance().getFinanceConfigDao()
                    .updateConfig("app_version", curApkVersion);
        }
    }

    public boolean isExistAppUpdate() {
        boolean flag = false;
        String curApkVersion = AppGlobal.versionCode;

        String lastApkVersion = FinanceDBController.getInstance()
                .getFinanceConfigDao().getConfig("app_version");
        // True only when a stored version exists and equals the current one: stored "13" with
        // current "13" gives true, stored "12" or nothing stored gives false. After
        // persistAppVersion has run, this returns true.
        if (!TextUtils.isEmpty(lastApkVersion)) {
            flag = lastApkVersion.equals(curApkVersion);
        }
        return flag;
    }



    /**
     * 初始化Core类型模块的配置
     *
     * @return 是否全部初始化成功
     */
    public boolean initModulesConfig() {
        boolean flag = true;
        List<ModuleInfo> modules = ModulesManager.getInstance().readModuleListFromConfig();
        // Only Core modules are loaded. The loop stops at the first failure and returns false; an
        // empty list or a list with no Core modules returns true.
        for (ModuleInfo m : modules) {
            if (ModuleInfo.ModuleType.Core.equals(m.getType())) {
                boolean initResult = initCurrentModuleConfig(m.getMid());
                if (!initResult) {
                    return false;
                }
            }
        }
        return flag;
    }

    /**
     * 需要进行解压的模块集合
     */
    public Set<String> getPreCompressModules() {
        return preCompressModules;
    }

    /**
     * 取首页
     */
    public String getHomeModuleId() {
        return PAConfig.getConfig("home_module");
    }

    /**
     * 取插件管理所在的module id
     */
    public String getPluginModuleId() {
        return PAConfig.getConfig("plugin_module");
    }

    /**
     * 根据模块代码获取模块信息
     *
     * @param mid
     */
    public ModuleInfo getModuleInfo(String mid) {
        return FinanceDBController.getInstance().getModuleDao().getModule(mid);
    }

    /**
     * 加载单个模块需要初始化的配置
     *
     * @param moduleId
     * @return 配置初始化是否成功
     */
    public boolean initCurrentModuleConfig(String moduleId) {
        boolean flag = false;
        try {
            ModuleInfo m = FinanceDBController.getInstance().getModuleDao()
                    .getModule(moduleId);

            // A module with no database row counts as success, so initModulesConfig keeps going.
            if (m == null) {
                return true;
            }
            PALog.i(TAG, "开始加载" + m.getMid() + " 的清单文件");
            // 读取模块清单文件
            ModulesScaner.getInstance().loadManifest(m);
            flag = true;
            PALog.i(TAG, "完成加载" + m.getMid() + " 的清单文件");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /*************************** private *******************************************/

    private boolean initCurrentModuleConfigZED(String moduleId) {
        // Follows the same steps and results as initCurrentModuleConfig, without the log lines.
        boolean flag = false;
        try {
            ModuleInfo m = FinanceDBController.getInstance().getModuleDao()
                    .getModule(moduleId);

            if (m == null) {
                return true;
            }

            // 读取模块清单文件
            ModulesScaner.getInstance().loadManifest(m);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private boolean validateFileMD5(byte[] content, String filePath) {
        // Unless the config value is "true" in any case, the check is skipped and the file passes.
        if (!"true".equalsIgnoreCase(PAConfig
                .getConfig(Constant.Config.IS_CHECK_FILE_MD5))) {
            return true;
        }
        // 对文件进行MD5校验，确认无误后进行下一步
        filePath = "file://" + filePath;
        boolean flag = false;
        String currentMd5 = MD5.GetMD5Code(content);
        String lastMd5 = ModulesScaner.getInstance().getFileMD5(filePath);
        // Passes only when both hashes are non-null and equal; with no stored hash, equals(null)
        // yields false.
        if (currentMd5 != null && lastMd5 != null & currentMd5.equals(lastMd5)) {
            flag = true;
        }
        return flag;
    }

    /*************************** CheckModules *******************************************/


    public void setModulesScanListener(ModulesScanListener listener) {
        ModulesScaner.getInstance().setModulesScanListener(listener);
    }

    /**
     * 资源文件是否已更新
     */
    private boolean isResourceModified;

    /**
     * An in-memory flag that starts false in each process and changes only through
     * setResourceModified.
     */
    public boolean isResourceModified() {
        return isResourceModified;
    }

    public void setResourceModified(boolean isResourceModified) {
        this.isResourceModified = isResourceModified;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Filled in by init from TCAgent after TCAgent.init has run.
     */
    private String deviceId;

    private String mTestUrl;

    /*************************** 初始化 Module *******************************************/
    /**
     * 从配置中读取所有预置模块的代码
     */
    public void loadPreModules() {
        // Ids go into a set, so duplicates collapse; the set is never cleared here, so repeated
        // calls only add ids.
        List<ModuleInfo> preModuleInfoList = ModulesManager.getInstance()
                .readModuleListFromConfig();
        for (ModuleInfo m : preModuleInfoList) {
            preModules.add(m.getMid());
        }
    }

    public Set<String> getPreModules() {
        return preModules;
    }

    public boolean checkModulesUpgradeNew(final ModulesRequestListener listener, final ModuleInfo moduleInfo, boolean handlerCount) {
        return false;
    }

    private String getDeviceId(Context ctx) {
        // Asks TCAgent for the device id; init calls this only after TCAgent.init.
        return TCAgent.getDeviceId(ctx);
    }

}
