/*
 * Runs the update check for a set of module ids as a chain of asynchronous works, each of whose
 * callbacks starts the next step. For each module, checkModuleUpdate decides whether to proceed.
 * decompressAssets unpacks any bundled zip, requestDependsJson fetches the dependency table, and
 * getModulesNeedUpdate adds outdated dependencies. requestUpdateJson then queries each module, and
 * download and unZip fetch and install new packages. The shared OnUpdateFinishedListener has its
 * count raised once per module and once per added dependency, and it receives success with code 1
 * or error with code 2, or with code 3 when a forced update's download or unpack fails.
 */
package com.quanora.framework.pahybrid.manager.update;

import android.app.Activity;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleDependEntity;
import com.quanora.framework.pahybrid.entity.ModuleDependsPacket;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.ModuleVersionEntity;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.framework.pahybrid.manager.update.works.DecompressAssetsFileWork;
import com.quanora.framework.pahybrid.manager.update.works.DecompressSdcardFileWork;
import com.quanora.framework.pahybrid.manager.update.works.RelyJsonDownloadWork;
import com.quanora.framework.pahybrid.manager.update.works.UpdateJsonDownloadWork;
import com.quanora.framework.pahybrid.manager.update.works.ZipDownloadWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 模块资源更新类
 * <p/>
 * 解压assets目录下的模块zip包 文件
 * 去服务器上检测 是否有更新
 */
public class ModuleResourceUpdater {

    private static final String TAG = ModuleResourceUpdater.class.getSimpleName();

    /**
     * Set through forceCheck before checkModulesUpdate; when true, checkModuleUpdate skips both
     * the resource-modified test and the interval test.
     */
    private boolean isForce;
    private Activity mActivity;
    private String[] mModuleNeedCheckUpdate;
    private OnUpdateFinishedListener mOnUpdateFinishedListener;
    public static int size = 0;

    public ModuleResourceUpdater(Activity activity, String... mid) {
        mActivity = activity;
        this.mModuleNeedCheckUpdate = mid;
    }

    /**
     * 强制检查更新(不会判断时间、也不会判断 模块是否有被篡改)
     *
     * @param forceCheck
     * @return
     */
    public ModuleResourceUpdater forceCheck(boolean forceCheck) {
        isForce = forceCheck;
        return this;
    }

    /**
     * 检查模块更新
     *
     * @param listener
     */
    public void checkModulesUpdate(final OnUpdateFinishedListener listener) {
        // A null listener returns with no callback, since every outcome is reported through it.
        if (listener == null) {
            return;
        }
        this.mOnUpdateFinishedListener = listener;
        // Unlike the MD5 flag in ModulesScaner, this flag is compared exactly, so "TRUE" disables
        // updating.
        if (!"true".equals(PaemConfigMgr.getConfig("isUpdateResource"))) {
            //不更新资源
            mOnUpdateFinishedListener.success(1, "配置已设置为不更新资源", null);
            return;
        }
        if (mModuleNeedCheckUpdate == null ||
                mModuleNeedCheckUpdate.length == 0) {
            mOnUpdateFinishedListener.success(1, "没有需要检查更新的模块", mModuleNeedCheckUpdate);
            return;
        }
        PALog.i(TAG, "需要检查更新的模块有：" + Arrays.toString(mModuleNeedCheckUpdate));
        // The expected count is registered once per id before any module starts; dependencies
        // found later add to it one at a time.
        mOnUpdateFinishedListener.addCount(mModuleNeedCheckUpdate.length);
        for (String mid : mModuleNeedCheckUpdate) {
            checkModuleUpdate(mid);
        }

    }

    /**
     * 检查模块更新
     *
     * @param mid
     */
    private void checkModuleUpdate(String mid) {
        final ModuleInfo moduleInfo = ModulesManager.getInstance().getModuleForUpdate(mid);
        // A module with no saved time reads 0, so the elapsed time is huge and the update runs.
        // Otherwise it needs 3600 seconds in production, or 60 elsewhere, since the last completed
        // update.
        if (isForce || PAHappy.getInstance().isResourceModified() || UpdateFrequencyMgr.isTimeContrast(mid)) {
            update(moduleInfo);
        } else {
            // A skipped module still produces exactly one success callback, with null data.
            mOnUpdateFinishedListener.success(1, "时间差以内不做资源更新", null);
        }
    }

    private void update(final ModuleInfo module) {
        //1.解压 assets 下的 module zip资源包
        decompressAssets(module);
    }

    //解压assets下的module zip资源包
    private void decompressAssets(final ModuleInfo info) {
        PALog.i(TAG, "开始检查解压assets下的模块资源，" + info);
        // On success the callback's ModuleInfo, not info, goes on to the dependency request.
        new DecompressAssetsFileWork(info).success(new Action<ModuleInfo>() {
            @Override
            public void doAction(int code, String msg, ModuleInfo moduleInfo) {
                //解压完成或者,assets目录下没有要解压的包
                //(1) 再去服务器请求依赖表
                requestDependsJson(moduleInfo);
            }
        }).error(new Action() {
            @Override
            public void doAction(int errorCode, String errorDetail, Object data) {
                switch (errorCode) {
                    // A missing bundled zip is not a failure, and the chain continues with the
                    // original info. Any other error ends this module with code 2 and the work's
                    // error code as data.
                    case DecompressAssetsFileWork.CODE_ERROR_ASSETS_FILE_NOT_EXIST:
                        //assets目录下没有要解压的包，仍用原模块去服务器请求依赖表
                        requestDependsJson(info);
                        break;
                    default:
                        mOnUpdateFinishedListener.error(2, errorDetail, errorCode);
                        break;
                }
            }
        }).execute();
    }

    //请求依赖JSON
    private void requestDependsJson(final ModuleInfo module) {
        PALog.i(TAG, "开始请求依赖表" + module);
        new RelyJsonDownloadWork(module).success(new Action<ModuleDependsPacket>() {
            @Override
            public void doAction(final int code, String msg, ModuleDependsPacket packet) {
                //成功获得依赖表
                //packet:  mid/version-->依赖的包
                requestUpdateJson(getModulesNeedUpdate(code, packet, module));
            }
        }).error(new Action() {
            @Override
            public void doAction(final int errorCode, String errorDetail, Object data) {
                //请求依赖表失败
                mOnUpdateFinishedListener.error(2, errorDetail, errorCode);
            }
        }).execute();
    }

    /**
     * 获取需要更新的模块
     *
     * @param code
     * @param packet
     * @param module
     * @return code=0的时候，表示需要json解析依赖表
     */
    private List<ModuleInfo> getModulesNeedUpdate(final int code, ModuleDependsPacket packet, ModuleInfo module) {
        List<ModuleInfo> list = new ArrayList<>();
        list.add(module);
        // Any code other than HAS_DEPENDS_MODULE_UPDATE ignores the packet, so only the requesting
        // module, which always comes first, is checked.
        if (code != RelyJsonDownloadWork.HAS_DEPENDS_MODULE_UPDATE) {//不需要解析依赖表
            return list;
        }

        for (ModuleDependEntity entity : packet.getListDependsEntity()) {
            String mid = entity.getMoudleMid();
            // Example: a database version "3" with minVersion "5" gives 3 < 5, so the dependency
            // is added. An empty minVersion adds it whatever the local version is. Both values go
            // through Long.parseLong, so they must be plain integers.
            ModuleInfo infoInDB = FinanceDBController.getInstance().getModuleDao().getModule(mid);
            //数据库中没有该模块、依赖表未给出最低版本、或本地版本低于最低版本时，需要更新
            if (infoInDB == null || TextUtils.isEmpty(entity.getMinVersion()) ||
                    Long.parseLong(infoInDB.getVersion()) < Long.parseLong(entity.getMinVersion())) {
                //moduleInfo只设置了mid
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setMid(entity.getMoudleMid());
                list.add(moduleInfo);
                 // Each added dependency raises the expected count by one, matching the one
                 // request it gets in requestUpdateJson.
                 mOnUpdateFinishedListener.addCount(1);
            }
        }
        return list;
    }

    //请求更新JSON
    private void requestUpdateJson(final List<ModuleInfo> moduleInfos) {
        PALog.i(TAG, "开始请求更新json" + moduleInfos);
        // One UpdateJsonDownloadWork is started per module in list order, each with its own
        // callbacks.
        for (final ModuleInfo moduleInfo : moduleInfos) {
            PALog.i(TAG, "开始请求更新json" + moduleInfo);
            new UpdateJsonDownloadWork(moduleInfo).success(new Action<ModuleVersionEntity>() {
                @Override
                public void doAction(final int code, String action, ModuleVersionEntity entity) {
                    switch (code) {
                        // No new version ends this module with success. Suggested and forced
                        // updates both go on to download.
                        case UpdateJsonDownloadWork.NO_NEW_MODULE_UPDATE:
                            //返回0，表示不需要更新
                            mOnUpdateFinishedListener.success(1, "不需要升级", null);
                            break;
                        case UpdateJsonDownloadWork.SUGGEST_MODULE_UPDATE://表示需要更新
                        case UpdateJsonDownloadWork.FORCE_MODULE_UPDATE://也需要下载zip包
                            //下载zip包
                            download(entity);
                            break;
                    }
                }
            }).error(new Action() {
                @Override
                public void doAction(final int errorCode, String errorDetail, Object data) {
                    switch (errorCode) {
                        default:
                            // The work's error code is not forwarded; the data is null.
                            mOnUpdateFinishedListener.error(2, errorDetail, null);
                            break;
                    }
                }
            }).execute();

        }
    }

    //下载zip包
    private void download(final ModuleVersionEntity entity) {
        PALog.i(TAG, "开始下载zip包" + entity);
        new ZipDownloadWork(entity).success(new Action<ModuleVersionEntity>() {
            @Override
            public void doAction(int code, String msg, ModuleVersionEntity entity) {
                // Inside this callback its own entity parameter shadows the argument, and only
                // DOWNLOAD_SUCCESS continues to unZip.
                switch (code) {
                    case ZipDownloadWork.DOWNLOAD_SUCCESS:
                        unZip(entity);
                        break;
                }
            }
        }).error(new Action() {
            @Override
            public void doAction(int errorCode, String errorDetail, Object data) {
                // A forced update's failure is reported with code 3 and any other with code 2,
                // both with the entity as data; a null entity takes code 2.
                if (entity != null && entity.isForce()) {
                    mOnUpdateFinishedListener.error(3, errorDetail, entity);
                } else {
                    mOnUpdateFinishedListener.error(2, errorDetail, entity);
                }
            }
        }).execute();
    }

    //解压zip包
    private void unZip(final ModuleVersionEntity entity) {
        PALog.i(TAG, "开始解压zip包" + entity);
        new DecompressSdcardFileWork(entity).success(new Action<ModuleVersionEntity>() {
            @Override
            public void doAction(int code, String msg, ModuleVersionEntity entity) {
                // Saving the time under the key that getModulesName() returns resets the gate that
                // isTimeContrast checks. The module then reports success code 1 with the entity.
                if (code == DecompressSdcardFileWork.CODE_SUCCESS) {
                    String mid = entity.getModulesName();
                    //模块是否需要更新的时间戳保存
                    UpdateFrequencyMgr.saveUpdateFinishedTime(mid);
                    mOnUpdateFinishedListener.success(1, mid + " 模块更新完成", entity);
                }
            }
        }).error(new Action() {
            @Override
            public void doAction(int errorCode, String errorDetail, Object data) {
                if (entity != null && entity.isForce()) {
                    mOnUpdateFinishedListener.error(3, errorDetail, entity);
                } else {
                    mOnUpdateFinishedListener.error(2, errorDetail, entity);
                }
            }
        }).execute();
    }
}
