/*
 * Static facade over PaemConfigMgr: init passes the context, resources and resource id on to it,
 * and getConfig reads one value by key.
 */
package com.quanora.framework.pahybrid;

import android.content.Context;
import android.content.res.Resources;

import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;

/**
 * 应用配置，即 PaemConfigMgr 解析的 kepler_config
 */
public class PAConfig {

    public static void init(Context context, Resources resources, int id) {
        PaemConfigMgr.init(context, resources, id);
    }

    public static String getConfig(String key) {
        return PaemConfigMgr.getConfig(key);
    }
}
