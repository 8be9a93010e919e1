/*
 * Reads and writes one SQLite table, while the open helper it extends creates and upgrades every
 * table named by the child classes. Each child class exposes public static TABLE_NAME, FIELD_NAMES
 * and FIELD_TYPES, which are read by reflection to build the schema with an autoincrement _id
 * column. Stored values and query arguments pass through DbParamsConverter.enCryptParam. Writes
 * that take effect post message 0 with the table name to the optional event handler.
 */
package com.quanora.framework.pahybrid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.BaseColumns;

import com.quanora.framework.basiclibrary.log.PALog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 一张表的读写。库中的全部表（childrenClasses 的 TABLE_NAME/FIELD_NAMES/FIELD_TYPES）在建库时一起创建；
 * 写入和查询参数都经 DbParamsConverter 加密
 */
public class BaseDbHelper extends SQLiteOpenHelper {

    private static final String TAG = BaseDbHelper.class.getSimpleName();

    /**
     * Every table in this database file. SQLiteOpenHelper runs onCreate once per file, so
     * whichever helper opens the file first creates all of these tables.
     */
    private final Set<Class<?>> mChildrenClasses;
    private final String mTableName;
    /**
     * May be null, and then notifyDBChange sends nothing.
     */
    private final Handler mEventHandler;

    public BaseDbHelper(Context context, String dbName, int version, Set<Class<?>> childrenClasses,
            String tableName, String[] fieldNames, String[] fieldTypes, Handler eventHandler) {
        super(context, dbName, null, version);
        mChildrenClasses = childrenClasses;
        mTableName = tableName;
        mEventHandler = eventHandler;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> c : mChildrenClasses) {
            try {
                // A missing field raises NoSuchFieldException, which is rethrown as
                // IllegalStateException so creation fails instead of silently leaving a table out.
                String table = (String) c.getField("TABLE_NAME").get(null);
                String[] names = (String[]) c.getField("FIELD_NAMES").get(null);
                String[] types = (String[]) c.getField("FIELD_TYPES").get(null);
                StringBuilder sql = new StringBuilder("create table if not exists " + table + " ("
                        + BaseColumns._ID + " integer primary key autoincrement");
                // FIELD_TYPES must be at least as long as FIELD_NAMES. For example, names {a, b}
                // and types {text, integer} on table T give "create table if not exists T (_id
                // integer primary key autoincrement, a text, b integer)".
                for (int i = 0; i < names.length; i++) {
                    sql.append(", ").append(names[i]).append(" ").append(types[i]);
                }
                db.execSQL(sql.append(")").toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> c : mChildrenClasses) {
            try {
                // An upgrade drops every table with its data, and onCreate then rebuilds them from
                // the current child classes.
                db.execSQL("drop table if exists " + c.getField("TABLE_NAME").get(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        onCreate(db);
    }

    /**
     * @return 新行的 rowId，失败为 -1
     */
    public long insert(HashMap<String, Object> data) {
        // Stays -1 when insert throws. SQLiteDatabase.insert also returns -1 on failure, so
        // callers check for one failure value.
        long rowId = -1;
        try {
            rowId = getWritableDatabase().insert(mTableName, null, toValues(data));
        } catch (Exception e) {
            PALog.w(TAG, "insert " + mTableName + " failed: " + e);
        }
        // Listeners hear only about rows that were actually written.
        if (rowId != -1) {
            notifyDBChange();
        }
        return rowId;
    }

    /**
     * 按 where 中各列的值（取自 data）更新该行
     *
     * @return 更新的行数
     */
    public int update(HashMap<String, Object> data, String[] where) {
        StringBuilder clause = new StringBuilder();
        String[] args = new String[where.length];
        // Builds "c1 = ? and c2 = ?" from the where columns. Each argument is that column's value
        // in data, passed through the same enCryptParam call used for stored values, so the match
        // is made on converted values.
        for (int i = 0; i < where.length; i++) {
            clause.append(i == 0 ? "" : " and ").append(where[i]).append(" = ?");
            args[i] = DbParamsConverter.enCryptParam(data.get(where[i]));
        }
        int rows = 0;
        try {
            // The where columns are also part of data, so they are written back with their own
            // values.
            rows = getWritableDatabase().update(mTableName, toValues(data), clause.toString(), args);
        } catch (Exception e) {
            PALog.w(TAG, "update " + mTableName + " failed: " + e);
        }
        // A failed update or one that matches zero rows sends no notification.
        if (rows > 0) {
            notifyDBChange();
        }
        return rows;
    }

    /**
     * @param args 明文参数，查询前加密
     * @return 结果游标，出错为 null
     */
    public Cursor query(String sql, String[] args) {
        try {
            // Only the arguments are converted, not the sql text or the returned columns, so
            // callers read stored values as they are. The caller owns the returned cursor and
            // closes it.
            return getReadableDatabase().rawQuery(sql, DbParamsConverter.enCryptParam(args));
        } catch (Exception e) {
            PALog.w(TAG, "query " + mTableName + " failed: " + e);
            return null;
        }
    }

    /**
     * 删除本表全部数据
     */
    public boolean clear() {
        try {
            // Deleting from an empty table still succeeds and notifies. False is returned only
            // when delete throws.
            getWritableDatabase().delete(mTableName, null, null);
        } catch (Exception e) {
            PALog.w(TAG, "clear " + mTableName + " failed: " + e);
            return false;
        }
        notifyDBChange();
        return true;
    }

    /**
     * 通知 eventHandler 本表数据已改变（obj 为表名）
     */
    public void notifyDBChange() {
        if (mEventHandler != null) {
            // obj carries the table name, so one handler can tell several tables apart.
            mEventHandler.obtainMessage(0, mTableName).sendToTarget();
        }
    }

    /**
     * Keys are used as column names unchanged, and each value is converted before put.
     */
    private ContentValues toValues(HashMap<String, Object> data) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            values.put(entry.getKey(), DbParamsConverter.enCryptParam(entry.getValue()));
        }
        return values;
    }
}
