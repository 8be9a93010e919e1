/*
 * Holds process-wide app state in a lazily created singleton. It keeps the application context and
 * a Handler, paths under the app's files directory, a base URL read once from PAConfig, the server
 * module-version map, and a string map that H5 pages use to pass data between modules.
 * setApplicationContext must run before any path getter, because those read the stored context;
 * PAHappy.init makes that call. First-launch state is stored as the "first_launch" config row
 * through FinanceDBController, so it survives restarts, while everything else lives only in
 * memory.
 */
package com.quanora.framework.pahybrid;

import android.content.Context;
import android.os.Handler;
import android.widget.PopupWindow;

import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * App 的全局类
 */
public class AppGlobal {
    private static AppGlobal sInstance;
    private Context applicationContext;

    private Handler handler;

    private HashMap<String, String> h5DataMap = new HashMap<String, String>();

    private PopupWindow popupWindow;

    private String baseUrl;

    private HashMap<String, ModuleInfo> serverModulesVersion;

    public static String versionCode;

    private AppGlobal() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both passed the first check from creating two instances.
     */
    public static AppGlobal getInstance() {
        if (sInstance == null) {
            synchronized (AppGlobal.class) {
                if (sInstance == null) {
                    sInstance = new AppGlobal();
                }
            }
        }
        return sInstance;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
        // A no-argument Handler binds to the calling thread's Looper, so calling this on the main
        // thread makes getHandler post work to the main thread; each call replaces the previous
        // handler.
        this.handler = new Handler();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public boolean isFirstLaunch() {
        String launched = FinanceDBController.getInstance().getFinanceConfigDao()
                .getConfig("first_launch");
        // parseBoolean is true only for "true" in any case, so a missing row (null) or any other
        // value counts as a first launch.
        if (Boolean.parseBoolean(launched)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the value that isFirstLaunch reads back as "already launched".
     */
    public void setLaunched(){
        FinanceDBController.getInstance().getFinanceConfigDao()
                .updateConfig("first_launch","true");
    }

    public Handler getHandler() {
        return handler;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public String getCachePath() {
        return applicationContext.getFilesDir().getAbsolutePath()
                + "/" + Constant.CACHE_DIR;
    }

    public String getWebroot() {
        return getCachePath() + "/" + Constant.WEBROOT;
    }
    public String getFileWebroot(){
        return "file://"+getWebroot();
    }

    public String getCacheTempPath() {
        return getCachePath() + "/" + Constant.TEMP;
    }

    public String getBaseUrl() {
        // Cached after the first non-null read; if the config has no value, every call reads it
        // again.
        if (baseUrl == null) {
            baseUrl = PAConfig.getConfig("url_baseUrl");
        }
        return baseUrl;
    }

    public String getApiUrl(String api) {
        // Plain concatenation, so the separator between base URL and api must come from one of the
        // two strings.
        return getBaseUrl() + api;
    }


    /**
     * 缓存服务器返回的模块版本信息
     * @param serverInfoMap
     */
    public void cacheServerModulesVersion(HashMap<String, ModuleInfo> serverInfoMap) {
        // Stores the caller's map itself, so later changes the caller makes to it show up through
        // getServerModulesVersion.
        this.serverModulesVersion = serverInfoMap;
    }

    public HashMap<String, ModuleInfo> getServerModulesVersion() {
        return serverModulesVersion;
    }

    /**
     * 管理H5跨模块通信数据
     */
    public boolean setData(String key, String data) {
        if (null != h5DataMap) {
            // A repeated key overwrites the earlier value, so the last writer wins.
            h5DataMap.put(key, data);
            return true;
        }
        return false;
    }

    public String getData(String key) {
        if (null != h5DataMap) {
            return h5DataMap.get(key);
        }
        return null;
    }

    public String removeData(String key) {
        if (null != h5DataMap) {
            return h5DataMap.remove(key);
        }
        return null;
    }

    public boolean clearData() {
        if (null != h5DataMap) {
            h5DataMap.clear();
            return true;
        }
        return false;
    }

    // 清除除保留键以外的所有H5数据
    public boolean clearAppointData(List<String> reservedData) {
        if (null != h5DataMap) {
            // Keys are gathered first and removed in a second pass, because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException.
            Iterator<String> iterator = h5DataMap.keySet().iterator();
            List<String> deletedKeyList = new ArrayList<String>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A null reservedData keeps nothing; for example, keys {a, b, c} with reserved [b]
                // leave only b.
                if (reservedData != null && reservedData.contains(key)) {
                    continue;
                }
                deletedKeyList.add(key);
            }
            for (int i = 0; i < deletedKeyList.size(); i++) {
                h5DataMap.remove(deletedKeyList.get(i));
            }
            return true;
        }
        return false;
    }

    public boolean isAnydoorEnabled() {
        // Reads the same key as Constant.Config.IS_ANYDOOR_ENABLED; a missing value gives false.
        return Boolean.parseBoolean(PAConfig.getConfig("IS_ANYDOOR_ENABLED"));
    }

}
