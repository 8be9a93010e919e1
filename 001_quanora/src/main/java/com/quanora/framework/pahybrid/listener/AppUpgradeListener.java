/*
 * Callback for an app update check. The type passed to onCheckFinish is one of four constants,
 * from network failure (-1) to forced update (2).
 */
package com.quanora.framework.pahybrid.listener;

import com.quanora.framework.pahybrid.entity.AppUpdateEntity;

public interface AppUpgradeListener {

    public static final int NET_EXCEPTION_APP_UPDATE = -1;
    public static final int NO_NEW_APP_UPDATE = 0;
    public static final int SUGGEST_APP_UPDATE = 1;
    public static final int FORCE_APP_UPDATE = 2;

    void onCheckFinish(int type, AppUpdateEntity obj);
}
