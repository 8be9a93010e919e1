package com.quanora.framework.pahybrid.manager.update;

import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.utils.PreferenceUtils;

/**
 * @remark 模块更新 频率管理器
 */
public class UpdateFrequencyMgr {

    /**
     * 生产环境与其他环境使用的时间间隔不同
     */
    private static final int AN_HOUR_INCLUDE_SECS_TIME_PRD_ENVIRONMENTAL = 1 * 60 * 60;// 包含秒数的 长环境更新频率
    /**
     * Seconds: 3600 in production, 60 elsewhere.
     */
    private static final int AN_HOUR_INCLUDE_SECS_TIME_OTHER_ENVIRONMENTAL = 1 * 60;// 包含秒数的 短环境更新频率


    /**
     * 判断更新模块
     * <p/>
     * 根据时间的差,以及模块对应不同的环境获取模块是否需要----更新---
     * <p/>
     * 生产环境 一小时更新一次
     * 其他 一分钟更新一次
     *
     * @return 请求模块更新
     */
    public static boolean isTimeContrast(String moduleName) {

        // The preference key is the module Id, matching saveUpdateFinishedTime.
        long curTime = System.currentTimeMillis();

        //获取上一次更新 该 模块的 时间戳
        long lastCheckTime = PreferenceUtils.getLongVal(moduleName, 0L);

        //校验此次的更改资源的更新时间差
        int elapsedSecs = (int) ((curTime - lastCheckTime) / 1000);

        // 生产环境一小时 && 其他环境一分钟
        if (PaemConfigMgr.isPrdEnv()) {
            if (elapsedSecs >= AN_HOUR_INCLUDE_SECS_TIME_PRD_ENVIRONMENTAL) {
                return true;
            }
        } else {
            if (elapsedSecs >= AN_HOUR_INCLUDE_SECS_TIME_OTHER_ENVIRONMENTAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存模块更新时间戳
     *
     * @param mid
     */
    public static void saveUpdateFinishedTime(String mid) {
        //保存更改时间戳
        PreferenceUtils.saveLongVal(mid, System.currentTimeMillis());
    }
}
