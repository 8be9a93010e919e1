/*
 * Process-wide holder of three DAO objects. Each DAO is built lazily with AppGlobal's application
 * context and a null second argument, then reused. getInstance uses double-checked locking, and
 * the getters are synchronized, so concurrent first calls create only one DAO each.
 */
package com.quanora.framework.pahybrid.db;

import com.quanora.framework.pahybrid.AppGlobal;

/**
 * pa_finance.db 各表的入口，表对象在第一次使用时用 AppGlobal 的 Context 创建
 */
public class FinanceDBController {

    private static FinanceDBController sInstance;

    private FinanceConfigDao mFinanceConfigDao;
    private ModuleDao mModuleDao;
    private WebCacheDao mWebCacheDao;

    private FinanceDBController() {
    }

    public static FinanceDBController getInstance() {
        if (sInstance == null) {
            synchronized (FinanceDBController.class) {
                if (sInstance == null) {
                    sInstance = new FinanceDBController();
                }
            }
        }
        return sInstance;
    }

    /**
     * AppGlobal must already hold the application context before the first call, because the DAO
     * is created with it here.
     */
    public synchronized FinanceConfigDao getFinanceConfigDao() {
        if (mFinanceConfigDao == null) {
            mFinanceConfigDao = new FinanceConfigDao(AppGlobal.getInstance().getApplicationContext(), null);
        }
        return mFinanceConfigDao;
    }

    public synchronized ModuleDao getModuleDao() {
        if (mModuleDao == null) {
            mModuleDao = new ModuleDao(AppGlobal.getInstance().getApplicationContext(), null);
        }
        return mModuleDao;
    }

    public synchronized WebCacheDao getWebCacheDao() {
        if (mWebCacheDao == null) {
            mWebCacheDao = new WebCacheDao(AppGlobal.getInstance().getApplicationContext(), null);
        }
        return mWebCacheDao;
    }
}
