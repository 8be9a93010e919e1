/*
 * Installs a module preset in the app's assets into the web root. It skips modules already handled
 * in this process and modules whose database version is not older than the configured one.
 * Otherwise it opens the asset zip, unzips it under the web root, and asks the modules manager to
 * install the plugin. It then records the version in the database and the in-memory preset set.
 * Every path ends in exactly one call to the success or error action, so both must be set through
 * success and error before execute.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.cfg.PaemConfig;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.utils.DecompressZip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DecompressAssetsFileWork implements IWork<ModuleInfo> {
    private static final String TAG = "DecompressAssetsFileWork";
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_DECOMPRESS_FAILED = 11;
    public static final int CODE_ERROR_ASSETS_FILE_NOT_EXIST = 12;
    public static final int CODE_ERROR_INSTALL_PLUGIN_FAILED = 13;
    private ModuleInfo mModuleInfo;
    private Action<ModuleInfo> mSuccessAction;
    private Action mErrorAction;

    public DecompressAssetsFileWork(ModuleInfo moduleInfo) {
        mModuleInfo = moduleInfo;
    }

    @Override
    public DecompressAssetsFileWork success(Action<ModuleInfo> action) {
        if (action == null) {
            action = Action.DEFAULT;
        }
        mSuccessAction = action;
        return this;
    }

    @Override
    public DecompressAssetsFileWork error(Action action) {
        if (action == null) {
            action = Action.DEFAULT;
        }
        mErrorAction = action;
        return this;
    }

    @Override
    public void execute() {
        decompressPreInstalledModule(mModuleInfo);
    }

    /**
     * 检查并解压assets下的资源
     */
    public void decompressPreInstalledModule(ModuleInfo moduleInfo) {
        String decompressModuleName = moduleInfo.getMid();
        // The shared preset set holds modules already unpacked in this process, which lets
        // repeated runs return early with CODE_SUCCESS.
        if (PAHappy.getInstance().getPreCompressModules().contains(decompressModuleName)) {
            mSuccessAction.doAction(CODE_SUCCESS, "已解压过预置模块", moduleInfo);
            return;
        }
        PALog.i(TAG, "开始检测解压--");
        PaemConfig paemConfig = ModulesManager.getInstance().getConfigItemNamed(decompressModuleName);
        if (paemConfig == null) {
            mErrorAction.doAction(CODE_ERROR_ASSETS_FILE_NOT_EXIST, "在kepler_config中没有找到对应模块的配置", moduleInfo);
            return;
        }

        // Both values come from the module's config entry. The version feeds the comparison
        // against the database, and the path names the zip inside assets.
        String version = paemConfig.getConfigValueNamed("version");
        String assetsPath = paemConfig.getConfigValueNamed("path");
        try {
            if (shouldDecompressLocalModule(version, decompressModuleName)) {
                InputStream assetsZipFileStream = openAssetsFileStream(assetsPath);
                // A missing asset zip is not treated as fatal. The success action gets
                // CODE_ERROR_ASSETS_FILE_NOT_EXIST, so callers must check the code, not just which
                // action ran.
                if (assetsZipFileStream == null) {
                    PALog.i(TAG, "预置模块资源包不存在 " + moduleInfo);
                    mSuccessAction.doAction(CODE_ERROR_ASSETS_FILE_NOT_EXIST, "预置模块资源包不存在", moduleInfo);
                    return;
                }

                PALog.i(TAG, "开始解压--" + decompressModuleName);
                // The folder is named by the config's name value, which may differ from the mid,
                // under the app web root.
                String targetPath = AppGlobal.getInstance().getWebroot() + File.separator + paemConfig.getConfigValueNamed("name");
                DecompressZip decompressZip = new DecompressZip(assetsZipFileStream, targetPath);
                String resultCode = decompressZip.unzip();
                // DecompressZip signals success with the string "0". Any other result stops here
                // before the plugin install.
                if (resultCode.equals("0")) {
                    PALog.i(TAG, "解压成功--- " + targetPath);
                } else {
                    mErrorAction.doAction(CODE_ERROR_DECOMPRESS_FAILED, "解压assets下的资源失败了", assetsPath);
                    return;
                }
                boolean result = ModulesManager.getInstance().checkInstallPlugin(decompressModuleName, targetPath);
                if (!result) {
                    mErrorAction.doAction(CODE_ERROR_INSTALL_PLUGIN_FAILED, "插件安装失败", assetsPath);
                    return;
                }

                // Storing the configured version makes shouldDecompressLocalModule return false on
                // later launches. The in-memory set added next covers the rest of this process.
                updateModuleDB(decompressModuleName, version);

                PAHappy.getInstance().getPreCompressModules().add(decompressModuleName);
                if (PAHappy.getInstance().isExistAppUpdate()) {
                    PAHappy.getInstance().persistAppVersion();
                }

                mSuccessAction.doAction(CODE_SUCCESS, "解压完成", moduleInfo);
            } else {
                mSuccessAction.doAction(CODE_SUCCESS, "不需要解压", moduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorAction.doAction(CODE_ERROR_DECOMPRESS_FAILED, "解压出现异常" + e.getMessage(), decompressModuleName);
        }
        PALog.i(TAG, "检测解压完成--");
    }

    /**
     * Returns null only when the asset is absent. Any other IOException propagates to the caller's
     * catch block.
     */
    private InputStream openAssetsFileStream(String assetsPath) throws IOException {
        InputStream assetsZipFileStream = null;

        try {
            assetsZipFileStream = AppGlobal.getInstance().getApplicationContext()
                    .getAssets().open(assetsPath);
        } catch (FileNotFoundException ignored) {

        }
        return assetsZipFileStream;
    }

    private boolean shouldDecompressLocalModule(String version, String moduleName) {
        ModuleInfo module = FinanceDBController.getInstance().getModuleDao().getModule(moduleName);
        // Decompresses when the module has no database row, or when the stored version parses
        // lower as a float. For example, stored 1.0 and configured 1.5 give true, while equal
        // versions give false.
        return module == null || Float.parseFloat(module.getVersion()) < Float.parseFloat(version);
    }

    /**
     * Builds a fresh ModuleInfo carrying only mid and version for the manager's database and
     * config update.
     */
    private void updateModuleDB(String module, String version) {
        ModuleInfo moduleInfo = new ModuleInfo();
        moduleInfo.setMid(module);
        moduleInfo.setVersion(version);
        ModulesManager.getInstance().updateDBandConfig(moduleInfo);
    }
}
