/*
 * Base class for the DAOs in this package. Each subclass supplies its own table name and columns,
 * and this class adds the same file name, version and set of DAO classes to the BaseDbHelper
 * constructor.
 */
package com.quanora.framework.pahybrid.db;

import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class FinanceDB extends BaseDbHelper {

    private static final String DATABASE_NAME = "pa_finance.db";
    /**
     * Filled once by the static initializer below and shared by all instances, whichever subclass
     * creates them.
     */
    private static Set<Class<?>> childrenClasses = new HashSet<Class<?>>();
    private static final int DATABASE_VERSION = 2;

    static {
        childrenClasses.add(FinanceConfigDao.class);
        childrenClasses.add(ModuleDao.class);
        childrenClasses.add(WebCacheDao.class);
    }

    public FinanceDB(Context context, String tableName, String[] fieldNames, String[] fieldTypes, Handler eventHandler) {
        super(context, DATABASE_NAME, DATABASE_VERSION, childrenClasses, tableName, fieldNames, fieldTypes, eventHandler);
    }

}
