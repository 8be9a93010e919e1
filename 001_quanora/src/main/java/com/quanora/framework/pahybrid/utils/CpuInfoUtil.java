/*
 * Answers "64" only on API 21 or later with a non-empty SUPPORTED_64_BIT_ABIS, otherwise "32". The
 * SDK check comes first because that field is missing on earlier versions.
 */
package com.quanora.framework.pahybrid.utils;

import android.content.Context;
import android.os.Build;

/**
 * CPU 信息
 */
public class CpuInfoUtil {

    /**
     * @return "64" 设备支持64位指令集，否则 "32"
     */
    public static String getArchType(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "64" : "32";
    }
}
