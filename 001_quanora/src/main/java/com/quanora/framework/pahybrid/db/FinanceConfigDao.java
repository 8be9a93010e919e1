/*
 * Stores key/value pairs in the config table of the shared finance database, one TEXT value per
 * key. updateConfig checks with hasConfigKey whether the key exists, then inserts or updates.
 * getConfig reads the first matching value and decrypts it. Only updateConfig is synchronized, so
 * on one instance the existence check and the write that follows it are not interleaved with
 * another thread's write.
 */
package com.quanora.framework.pahybrid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;

import java.util.HashMap;

public class FinanceConfigDao extends FinanceDB {

    private static final String TAG = FinanceConfigDao.class.getSimpleName();
    public static final String TABLE_NAME = "config";

    public static final class ConfigColumns implements BaseColumns {
        public static final String CONFIG_KEY = "config_key";
        public static final String CONFIG_VALUE = "config_value";
    }

    /**
     * These names are matched by position with FIELD_TYPES and passed to the base constructor, so
     * a new column needs an entry at the same index in both arrays.
     */
    public static final String[] FIELD_NAMES = new String[]{
            ConfigColumns.CONFIG_KEY, ConfigColumns.CONFIG_VALUE,};

    public static final String[] FIELD_TYPES = new String[]{"TEXT", "TEXT",};

    public FinanceConfigDao(Context context, Handler eventHandler) {
        super(context, TABLE_NAME, FIELD_NAMES, FIELD_TYPES, eventHandler);
    }

    public static class ConfigKey {
        public static final String LAST_MID = "last_mid";
        public static final String FIRST_LAUNCH = "first_launch";
        public static final String TESTPATH_SETTING = "testpath_setting";
        public static final String APP_VERSION = "app_version";
    }
    /**
     * 创建数据表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * 更新Key-值信息
     * @param key 关键字
     * @param value 对应值
     * @return 如果成功更新或者插入key的值return true；否则，return false；
     */
    public synchronized boolean updateConfig(String key, String value) {
        // A null or empty key is refused before the database is touched, so nothing is written and
        // false is returned.
        if (TextUtils.isEmpty(key)) {
            PALog.w(TAG, "updateConfig key is null");
            return false;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(ConfigColumns.CONFIG_KEY, key);
        data.put(ConfigColumns.CONFIG_VALUE, value);

        int rows = 0;

        // The existence check alone decides between insert and update, and update is given
        // CONFIG_KEY as its match column. Success means a positive result, so an insert result of
        // zero or less, or an update that reports no rows, gives false.
        if (!hasConfigKey(key)) {
            rows = (int) insert(data);
        } else {
            rows = update(data, new String[]{ConfigColumns.CONFIG_KEY});
        }

        return rows > 0;
    }

    /**
     * 查看数据库表中是否有以此key为关键字的数据项
     * @param key 关键字
     * @return 是否有以此key为关键字的数据项
     */
    private boolean hasConfigKey(String key) {
        // Only whether a row exists matters, so the query selects a constant 1. A null cursor
        // counts as not found, which sends updateConfig down the insert path.
        String sql = "select 1 from " + TABLE_NAME + " where " + ConfigColumns.CONFIG_KEY + " =? ";

        boolean flag = false;
        Cursor cursor = query(sql, new String[]{key});
        if (cursor == null) {
            return flag;
        }
        if (cursor.getCount() > 0) {
            flag = true;
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return flag;
    }

    /**
     * 获取值
     * @param key 关键字
     * @return 关键字所对应的值
     */
    public String getConfig(String key) {

        String sql = "select " + ConfigColumns.CONFIG_VALUE + " from " + TABLE_NAME + " where " + ConfigColumns.CONFIG_KEY + " =? ";
        Cursor cursor = query(sql, new String[]{key});

        if (cursor == null) {
            return null;
        }
        String v = null;
        // Only the first matching row is read. An absent key leaves v null, while a row whose
        // value is null decrypts to the empty string.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            v = cursor.getString(cursor.getColumnIndexOrThrow(ConfigColumns.CONFIG_VALUE));
            v = DbParamsConverter.deCryptParam(v);
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return v;
    }

}
