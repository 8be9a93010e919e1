/*
 * Callback for a module upgrade run: a start, then progress as the current module's fraction with
 * its index out of the total, then a finish code.
 */
package com.quanora.framework.pahybrid.listener;

import com.quanora.framework.pahybrid.entity.ModuleInfo;

public interface ModuleUpgradeListener {

    public static final int MODULE_DOWNLOAD_SUCCESS = 0;
    public static final int MODULE_DOWNLOAD_FAILED = 1;

    void onUpgradeStart();

    void onUpgradeProgress(float currentModuleProgress, int currentIndex, int totalIndex);

    void onUpgradeFinish(int code, String errCode, ModuleInfo module);
}
