/*
 * Resolves module metadata from three sources: the packaged config list from PaemConfigMgr, the
 * module table behind FinanceDBController, and PAHappy's loaded module state. The config list is
 * parsed once and cached. When no stored record exists or resources are flagged as modified,
 * lookups fall back to version "0000", which compareVersion ranks below any positive version.
 */
package com.quanora.framework.pahybrid.manager;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.util.FileUtil;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.cfg.PaemConfig;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.plugin.plugin.APPluginUtils;

import java.util.ArrayList;
import java.util.List;

public class ModulesManager {
    private static ModulesManager mModulesManager;
    /**
     * Only readModuleListFromConfig assigns this, on its first call, so the list is never rebuilt
     * afterwards.
     */
    private ArrayList<ModuleInfo> modulesInConfig;

    public static final String OUTER_MODULE = "OuterModule";

    private ModulesManager() {
    }

    private static final String TAG = ModulesManager.class.getSimpleName();

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static ModulesManager getInstance() {
        if (mModulesManager == null) {
            synchronized (ModulesManager.class) {
                if (mModulesManager == null)
                    mModulesManager = new ModulesManager();
            }
        }
        return mModulesManager;
    }

    /**
     * Gives the stored version, or "0000" when the database has no record or resources are flagged
     * as modified.
     */
    private String getModuleLocalVersion(String modulesName) {
        String currentVersion;
        ModuleInfo currentModule = FinanceDBController.getInstance().getModuleDao().getModule(modulesName);
        if (currentModule != null && !PAHappy.getInstance().isResourceModified()){
            currentVersion = currentModule.getVersion();
        } else {
            currentVersion = "0000";
        }
        return currentVersion;
    }

    public List<ModuleInfo> readModuleListFromConfig() {
        if (modulesInConfig == null) {
            PALog.i(TAG, "开始读取apk配置文件，解析模块信息");
            modulesInConfig = new ArrayList<ModuleInfo>();
            List<PaemConfig> configItems = PaemConfigMgr.getList();

            for (int i = 0; configItems != null && i < configItems.size(); i++) {
                PaemConfig item = configItems.get(i);

                ModuleInfo m = new ModuleInfo();
                m.setMid(item.getConfigValueNamed("name"));
                m.setVersion(item.getConfigValueNamed("version"));
                String isModule = item.getConfigValueNamed("isModule");
                // Only the exact value "Y" marks an App module; any other value, including "y",
                // makes it Core.
                if (isModule.equals("Y")) {
                    m.setType(ModuleInfo.ModuleType.App);
                } else {
                    m.setType(ModuleInfo.ModuleType.Core);
                }
                m.setAssestPath(item.getConfigValueNamed("path"));
                modulesInConfig.add(m);
                PALog.i(TAG, "成功读取：" + m.getMid());
            }
            PALog.i(TAG, "开始读取apk配置文件，完成");
        }
        return modulesInConfig;
    }

    /**
     * Returns the mids in config order, so entries named a and b give {"a","b"}. An empty config
     * gives null rather than an empty array.
     */
    public String[] readModuleArrayFromConfig() {
        List<ModuleInfo> modules = readModuleListFromConfig();
        int size = modules.size();
        if (modules == null || size == 0) {
            return null;
        }
        String[] moduleNames = new String[size];
        for (int i = 0; i < size; i++) {
            moduleNames[i] = modules.get(i).getMid();
        }
        return moduleNames;
    }

    /**
     * Returns the first config entry whose name matches case-insensitively, so "Home" finds
     * "home". An empty id or no match gives null.
     */
    public PaemConfig getConfigItemNamed(String updateMid) {
        if (TextUtils.isEmpty(updateMid))
            return null;
        List<PaemConfig> configItems = PaemConfigMgr.getList();
        for (int i = 0; configItems != null && i < configItems.size(); i++) {
            PaemConfig item = configItems.get(i);
            String mid = item.getConfigValueNamed("name");
            if (mid.equalsIgnoreCase(updateMid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Persists the module record first, then asks PAHappy to reinitialise that mid's config.
     */
    public void updateDBandConfig(ModuleInfo updateModule) {
        FinanceDBController.getInstance().getModuleDao().updateModule(updateModule);
        PAHappy.getInstance().initCurrentModuleConfig(updateModule.getMid());
    }

    /**
     * Only plugin modules get installed. A nonzero install result deletes the file and returns
     * false, while non-plugin modules return true without touching the file.
     */
    public boolean checkInstallPlugin(String module, String file) {
        if(ModulesManager.getInstance().isPluginModel(module)) {
            int pluginResult = APPluginUtils.installFromLocal(AppGlobal.getInstance().getApplicationContext(), file);
            if (pluginResult != 0) {
                FileUtil.delete(file);
                return false;
            }
        }

        return true;
    }

    /**
     * This is a plain suffix check, so both "pay.apk" and "payapk" count as plugins, while null
     * and empty names do not.
     */
    public boolean isPluginModel(String moduleName) {
        return !TextUtils.isEmpty(moduleName) && moduleName.endsWith("apk");
    }

    /**
     * Never returns null. With no database record, or with resources flagged as modified, it
     * builds a fresh ModuleInfo with this name, version "0000" and type App.
     */
    @NonNull
    public ModuleInfo getModuleForUpdate(String name) {
        ModuleInfo ret = FinanceDBController.getInstance().getModuleDao().getModule(name);
        if (ret == null || PAHappy.getInstance().isResourceModified()) {
            ret = new ModuleInfo();
            ret.setMid(name);
            ret.setVersion("0000");
        }
        return ret;
    }

    public boolean isOuterModule(String moduleName) {
        return ModulesManager.OUTER_MODULE.equals(moduleName);
    }

    /**
     * True once PAHappy holds info for the home module id; the next method does the same for the
     * plugin module id.
     */
    public boolean isHomeModuleInited() {
        return PAHappy.getInstance().getModuleInfo(PAHappy.getInstance().getHomeModuleId()) != null;
    }

    public boolean isPluginModuleInit() {
        return PAHappy.getInstance().getModuleInfo(PAHappy.getInstance().getPluginModuleId()) != null;
    }

}
