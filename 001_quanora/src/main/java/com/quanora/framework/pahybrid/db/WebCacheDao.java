/*
 * Stores key/value pairs in the webcache table, using the same insert-or-update and lookup flow as
 * the config DAO. removeConfig deletes one key, and removeConfigExcept deletes every row whose key
 * is not in a given list. Both encrypt the keys before binding them and return false on any
 * exception. Neither removal calls notifyDBChange, unlike ModuleDao.execSQL.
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

public class WebCacheDao extends FinanceDB {

    private static final String TAG = WebCacheDao.class.getSimpleName();
    public static final String TABLE_NAME = "webcache";

    /**
     * FIELD_NAMES and FIELD_TYPES are static finals set from array expressions, so they are filled
     * during class initialisation, before this constructor can run, even though they are declared
     * below it.
     */
    public WebCacheDao(Context context, Handler eventHandler) {
        super(context, TABLE_NAME, FIELD_NAMES, FIELD_TYPES, eventHandler);
    }

    public static final class WebCacheColumns implements BaseColumns {
        public static final String WEBCACHE_KEY = "webcache_key";
        public static final String WEBCACHE_VALUE = "webcache_value";
    }

    public static final String[] FIELD_NAMES = new String[]{WebCacheColumns.WEBCACHE_KEY, WebCacheColumns.WEBCACHE_VALUE,};
    public static final String[] FIELD_TYPES = new String[]{"TEXT", "TEXT",};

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
     *
     * @param key   关键字
     * @param value 对应值
     * @return 如果成功更新或者插入key的值return true；否则，return false；
     */
    public synchronized boolean updateConfig(String key, String value) {
        // A null or empty key is rejected with a warning and false, and no query runs.
        if (TextUtils.isEmpty(key)) {
            PALog.w(TAG, "updateConfig key is null");
            return false;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(WebCacheColumns.WEBCACHE_KEY, key);
        data.put(WebCacheColumns.WEBCACHE_VALUE, value);
        int rows = 0;
        // Inserts when the key is absent, otherwise updates with WEBCACHE_KEY as the match column.
        // The result is true only for a positive insert result or row count.
        if (!hasConfigKey(key)) {
            rows = (int) insert(data);
        } else {
            rows = update(data, new String[]{WebCacheColumns.WEBCACHE_KEY});
        }
        return rows > 0;

    }

    /**
     * 查看数据库表中是否有以此key为关键字的数据项
     *
     * @param key 关键字
     * @return 是否有以此key为关键字的数据项
     */
    private boolean hasConfigKey(String key) {
        // Only whether a row exists matters, and a null cursor counts as absent, which leads to an
        // insert.
        String sql = "select 1 from " + TABLE_NAME + " where " + WebCacheColumns.WEBCACHE_KEY + " =? ";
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
     *
     * @param key 关键字
     * @return 关键字所对应的值
     */
    public String getConfig(String key) {
        String sql = "select " + WebCacheColumns.WEBCACHE_VALUE + " from " + TABLE_NAME + " where " + WebCacheColumns.WEBCACHE_KEY + " =? ";

        Cursor cursor = query(sql, new String[]{key});

        if (cursor == null) {
            return null;
        }
        String v = null;
        // Only the first matching row is read. A missing key gives null, and a stored null value
        // gives the empty string after decryption.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            v = cursor.getString(cursor.getColumnIndexOrThrow(WebCacheColumns.WEBCACHE_VALUE));
            v = DbParamsConverter.deCryptParam(v);
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return v;
    }

    public boolean removeConfig(String key) {
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The key goes through the single-value overload, so a null key is bound as the empty
            // string instead of being encrypted. The match is against stored key text, so the
            // encrypted form must equal what was written.
            key = DbParamsConverter.enCryptParam(key);
            // Success means the statement ran, so deleting zero rows still returns true.
            db.execSQL("delete from " + TABLE_NAME + " where " + WebCacheColumns.WEBCACHE_KEY + " = ?", new String[]{key});
            flag = true;
        } catch (Exception e) {
        }

        return flag;
    }

    public boolean removeConfigExcept(String[] exceptKey) {
        boolean isSuccess = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            String sql = "";
            // A null or empty list of keys to keep means the whole table is cleared.
            if (exceptKey == null || exceptKey.length == 0) {
                sql = "delete from " + TABLE_NAME;
            } else {
                // Adds one inequality per kept key, joined with and. For three keys the statement
                // becomes delete from webcache where webcache_key <> ? and webcache_key <> ? and
                // webcache_key <> ?, so a row is deleted only if its key differs from all three.
                StringBuilder sb = new StringBuilder();
                sb.append("delete from " + TABLE_NAME + " where " + WebCacheColumns.WEBCACHE_KEY);
                for (int j = 0; j < exceptKey.length; j++) {
                    if (j < exceptKey.length - 1) {
                        sb.append(" <> ? and " + WebCacheColumns.WEBCACHE_KEY);
                    } else {
                        sb.append(" <> ?");
                    }
                }
                sql = sb.toString();
            }

            if (!TextUtils.isEmpty(sql)) {
                // The array overload keeps each key at its index, so the placeholders line up. It
                // returns null only for a null array, which goes to the call without arguments. An
                // empty array comes back empty and is bound as no arguments against the
                // unconditional delete.
                exceptKey = DbParamsConverter.enCryptParam(exceptKey);
                // execSQL(String, Object[]) rejects null bind arguments
                if (exceptKey != null) {
                    db.execSQL(sql, exceptKey);
                } else {
                    db.execSQL(sql);
                }
            }

            isSuccess = true;
        } catch (Exception e) {
            // Any exception from opening the database, encrypting or executing ends here and is
            // reported as false.
            isSuccess = false;
        }

        return isSuccess;
    }


}
