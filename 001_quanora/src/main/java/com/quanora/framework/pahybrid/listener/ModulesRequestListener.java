/*
 * Callbacks for a module update request. onCheckFinish reports one of six code constants with an
 * error code and a suggest flag. onRequestFinish delivers one list of modules in responseData and
 * a second list in wrongData.
 */
package com.quanora.framework.pahybrid.listener;

import com.quanora.framework.pahybrid.entity.ModuleInfo;

import java.util.ArrayList;

public interface ModulesRequestListener {

    public static final int NET_EXCEPTION_MODULE_UPDATE = -1;
    public static final int NO_NEW_MODULE_UPDATE = 0;
    public static final int SUGGEST_MODULE_UPDATE = 1;
    public static final int FORCE_MODULE_UPDATE = 2;
    public static final int MODULE_REQUEST_EXCEPTION = 3;
    public static final int SUGGEST_MODULE_UPDATE_OTHER_MODULE = 4;

    void onCheckFinish(int code, String errCode, boolean isSuggest);

    void onRequestFinish(int code, ArrayList<ModuleInfo> responseData, ArrayList<ModuleInfo> wrongData);
}
