/*
 * Installs a module zip that was downloaded to local storage. It first checks the file's MD5
 * against the expected value in the version entity. It then confirms the target folder resolves
 * inside the web root, unzips there, and installs it as a plugin when the module is one. Finally
 * it updates the database and current config and deletes the zip. Each run ends in one call to the
 * success or error action, so both need to be set before execute.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.DecompressZip;
import com.quanora.framework.basiclibrary.utils.FileUtil;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.ModuleVersionEntity;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.plugin.plugin.APPluginUtils;

import java.io.File;
import java.io.IOException;

public class DecompressSdcardFileWork implements IWork<ModuleVersionEntity> {
    private static final String TAG = "DecompressSdcardFileWork";
    private ModuleVersionEntity mModuleVersionEntity;
    private Action mSuccessAction;
    private Action mErrorAction;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_MD5_CHECK_FAILED = 10;
    public static final int CODE_ERROR_DECOMPRESS_FAILED = 11;

    public DecompressSdcardFileWork(ModuleVersionEntity versionEntity) {
        mModuleVersionEntity = versionEntity;
    }

    @Override
    public DecompressSdcardFileWork success(Action action) {
        if (action == null) {
            action = Action.DEFAULT;
        }
        mSuccessAction = action;
        return this;
    }

    @Override
    public DecompressSdcardFileWork error(Action action) {
        if (action == null) {
            action = Action.DEFAULT;
        }
        mErrorAction = action;
        return this;
    }

    /**
     * 校验md5后解压下载到本地的zip
     */
    @Override
    public void execute() {
        // Decompression runs only when the MD5 matches. On mismatch the downloaded file stays in
        // place and the error action gets code 10.
        if (checkMd5(mModuleVersionEntity)) {
            decompressModuleZip(mModuleVersionEntity);
        } else {
            mErrorAction.doAction(CODE_ERROR_MD5_CHECK_FAILED
                    , "解压sd卡中的zip，md5完整性校验失败"
                    , mModuleVersionEntity);
        }
    }

    private boolean checkMd5(ModuleVersionEntity moduleVersionEntity) {
        String filePath = moduleVersionEntity.getLocalPath();
        String md5 = ModulesScaner.getInstance().calculationMD5(filePath);
        String originMd5 = moduleVersionEntity.getMd5();
        // An empty or null computed hash always fails. The comparison ignores letter case, so
        // upper- and lower-case hex digests match.
        return !TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(originMd5);
    }

    /**
     * 解压zip
     */
    private void decompressModuleZip(ModuleVersionEntity moduleVersionEntity) {
        String webroot = AppGlobal.getInstance().getWebroot();
        String targetPath = webroot + File.separator + moduleVersionEntity.getModulesName();
        // The module name becomes part of a file path, so the folder is checked first. A name that
        // escapes the web root is rejected before anything is written.
        if (!isInsideWebroot(webroot, targetPath)) {
            mErrorAction.doAction(CODE_ERROR_DECOMPRESS_FAILED
                    , "解压失败"
                    , moduleVersionEntity);
            return;
        }
        DecompressZip decompressZip = new DecompressZip(moduleVersionEntity.getLocalPath(), targetPath);
        String resultCode = decompressZip.unzip();

        if (resultCode.equals("0")) {
            PALog.i(TAG, "成功解压Modules到" + targetPath);
            // Only plugin modules go through installFromLocal. A nonzero result deletes the zip
            // and reports an error without touching the database.
            if (ModulesManager.getInstance().isPluginModel(moduleVersionEntity.getModulesName())) {
                int result = APPluginUtils.installFromLocal(AppGlobal.getInstance()
                        .getApplicationContext(), targetPath);
                if (result != 0) {
                    FileUtil.delete(moduleVersionEntity.getLocalPath());
                    mErrorAction.doAction(CODE_ERROR_DECOMPRESS_FAILED
                            , "在线插件安装失败 "
                            , moduleVersionEntity);
                    return;
                }
            }
            // The database and config are updated before the zip is deleted, so a failure in the
            // update leaves the zip on disk.
            updateDBandConfig(moduleVersionEntity.getModuleInfo());
            FileUtil.delete(moduleVersionEntity.getLocalPath());
            mSuccessAction.doAction(CODE_SUCCESS
                    , "解压成功"
                    , moduleVersionEntity);
        } else {
            // A failed unzip keeps the local zip and reports code 11.
            mErrorAction.doAction(CODE_ERROR_DECOMPRESS_FAILED
                    , "解压失败"
                    , moduleVersionEntity);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With web root /data/web
     * and name "../x", the target resolves to /data/x, which lacks the prefix /data/web/, so the
     * check fails. The appended separator keeps /data/web from matching /data/web2. A target equal
     * to the web root itself also fails, and any IOException counts as outside.
     */
    private static boolean isInsideWebroot(String webroot, String targetPath) {
        try {
            String base = new File(webroot).getCanonicalPath();
            String target = new File(targetPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the entity's ModuleInfo to the database, then reloads that module's current config by
     * mid.
     */
    private void updateDBandConfig(ModuleInfo moduleInfo) {
        FinanceDBController.getInstance().getModuleDao().updateModule(moduleInfo);
        PAHappy.getInstance().initCurrentModuleConfig(moduleInfo.getMid());
    }


}
