/*
 * Reads and writes long values in the "pahybrid.preferences" store through SharedPreferencesUtil,
 * using AppGlobal's application context.
 */
package com.quanora.framework.pahybrid.utils;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.AppGlobal;

/**
 * 框架自己的偏好设置（如模块的更新时间戳）
 */
public class PreferenceUtils {

    private static final String PREFERENCES = "pahybrid.preferences";

    public static long getLongVal(String key, long defaultValue) {
        // Unboxed from the helper's Object result. AppGlobal must hold the application context
        // before either method is called.
        return (Long) SharedPreferencesUtil.getValue(AppGlobal.getInstance().getApplicationContext(), PREFERENCES, key, defaultValue);
    }

    public static void saveLongVal(String key, long value) {
        SharedPreferencesUtil.setValue(AppGlobal.getInstance().getApplicationContext(), PREFERENCES, key, value);
    }
}
