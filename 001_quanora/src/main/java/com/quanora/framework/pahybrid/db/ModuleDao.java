/*
 * Stores ModuleInfo records in the module table, one row per module id, with name, version,
 * download URL and type as TEXT. updateModule writes a record by checking for the id and then
 * inserting or updating. getModule and both queryModule overloads run selects and turn each row
 * into an object with readCursor, which decrypts every column. deleteAll clears the table through
 * execSQL. execSQL encrypts its bind arguments itself and calls notifyDBChange only when the
 * statement finishes without an exception.
 */
package com.quanora.framework.pahybrid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.entity.ModuleInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleDao extends FinanceDB {

    private static final String TAG = ModuleDao.class.getSimpleName();
    public static final String TABLE_NAME = "module";

    public static final class ModuleColumns implements BaseColumns {
        public static final String MID = "m_id";
        public static final String NAME = "m_name";
        public static final String VERSION = "m_version";
        public static final String DOWNLOADURL = "m_downloadUrl";
        public static final String TYPE = "m_type";
    }

    /**
     * The order here must match FIELD_TYPES. readCursor looks columns up by name, so reordering
     * them does not change how rows are read.
     */
    public static final String[] FIELD_NAMES = new String[]{
            ModuleColumns.MID, ModuleColumns.NAME, ModuleColumns.VERSION, ModuleColumns.DOWNLOADURL, ModuleColumns.TYPE
    };

    public static final String[] FIELD_TYPES = new String[]{
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
    };

    public ModuleDao(Context context, Handler eventHandler) {
        super(context, TABLE_NAME, FIELD_NAMES, FIELD_TYPES, eventHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * 更新模块信息
     *
     * @param module 模块信息
     * @return 如果成功更新或者插入模块return true；否则，return false；
     */
    public synchronized boolean updateModule(ModuleInfo module) {
        if (module == null) {
            PALog.w(TAG, "module is null");
            return false;
        }

        // readCursor rebuilds the type with ModuleType.valueOf, so whatever is stored for it must
        // read back, after decryption, as the exact name of a constant.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(ModuleColumns.MID, module.getMid());
        data.put(ModuleColumns.NAME, module.getName());
        data.put(ModuleColumns.VERSION, module.getVersion());
        data.put(ModuleColumns.DOWNLOADURL, module.getDownloadUrl());
        data.put(ModuleColumns.TYPE, module.getType());

        int rows = 0;

        // Only the module id decides between insert and update, and update is given MID as its
        // match column. A null id is passed to the existence check unchanged.
        if (!hasConfigKey(module.getMid())) {
            rows = (int) insert(data);
        } else {
            rows = update(data, new String[]{ModuleColumns.MID});
        }

        return rows > 0;
    }


    /**
     * 查看数据库表中是否有以此mid为关键字的数据项
     *
     * @param key 关键字
     * @return 是否有以此mid为关键字的数据项
     */
    private boolean hasConfigKey(String key) {
        // Works the same way as the config existence check, but matches on m_id. A null cursor
        // counts as absent and leads to an insert.
        String sql = "select 1 from " + TABLE_NAME + " where " + ModuleColumns.MID + " =? ";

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
     * 根据mid获取模块
     *
     * @param mid module.id
     * @return ModuleInfo对象
     */
    public ModuleInfo getModule(String mid) {
        String sql = "select * from " + TABLE_NAME + " where " + ModuleColumns.MID + " =? ";
        Cursor cursor = query(sql, new String[]{mid});
        if (cursor == null) {
            return null;
        }
        ModuleInfo m = null;
        // Only the first row for the id becomes the result. No row, or a null cursor, gives null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            m = readCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return m;
    }

    /**
     * 查询数据库中所有的module
     *
     * @return 获取module的集合
     */
    public ArrayList<ModuleInfo> queryModule() {
        String sql = "select * from " + TABLE_NAME;
        // Null arguments run a plain select over the whole table. A null cursor gives null, while
        // an empty table gives an empty list, so callers must handle both.
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return null;
        }
        ArrayList<ModuleInfo> list = new ArrayList<ModuleInfo>();
        ModuleInfo m = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            m = readCursor(cursor);
            list.add(m);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return list;
    }

    /**
     * 根据type查询模块
     */
    public ArrayList<ModuleInfo> queryModule(String type) {
        String sql = "select * from " + TABLE_NAME + " where " + ModuleColumns.TYPE + " =? ";
        // Concatenating with an empty string turns a null type into the text "null", so
        // queryModule(null) searches for that text instead of binding a null argument.
        Cursor cursor = query(sql, new String[]{type + ""});
        if (cursor == null) {
            return null;
        }
        ArrayList<ModuleInfo> list = new ArrayList<ModuleInfo>();
        ModuleInfo m = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            m = readCursor(cursor);
            list.add(m);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return list;
    }

    private ModuleInfo readCursor(Cursor cursor) {

        ModuleInfo moduleInfo = new ModuleInfo();

        // Each column, the id included, is decrypted on its own, and a null column becomes the
        // empty string here rather than null.
        String mid = DbParamsConverter.deCryptParam(cursor.getString(cursor.getColumnIndexOrThrow("m_id")));
        String name = DbParamsConverter.deCryptParam(cursor.getString(cursor.getColumnIndexOrThrow("m_name")));
        String version = DbParamsConverter.deCryptParam(cursor.getString(cursor.getColumnIndexOrThrow("m_version")));
        String downloadurl = DbParamsConverter.deCryptParam(cursor.getString(cursor.getColumnIndexOrThrow("m_downloadUrl")));
        String type = DbParamsConverter.deCryptParam(cursor.getString(cursor.getColumnIndexOrThrow("m_type")));

        moduleInfo.setMid(mid);
        moduleInfo.setName(name);
        moduleInfo.setVersion(version);
        moduleInfo.setDownloadUrl(downloadurl);
        // valueOf throws IllegalArgumentException when the decrypted text names no ModuleType
        // constant, including the empty string that comes from a null column.
        moduleInfo.setType(ModuleInfo.ModuleType.valueOf(type));

        return moduleInfo;
    }

    /**
     * 删除所有记录的信息
     *
     * @return 是否删除成功
     */
    public synchronized boolean deleteAll() {
        // The statement has no placeholders, so execSQL takes its plain path with no encryption
        // step.
        String sql = "delete from module";

        return execSQL(sql, null);
    }

    /**
     * Each bind argument goes through the single-value overload, so a null argument is bound as
     * the empty string. Any exception from opening the database or running the statement results
     * only in false.
     */
    public boolean execSQL(String sql, String[] bindArgs) {
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            if (bindArgs != null && bindArgs.length != 0) {
                Object[] newBindArgs = new Object[bindArgs.length];
                for (int i = 0; i < bindArgs.length; i++) {
                    newBindArgs[i] = DbParamsConverter.enCryptParam(bindArgs[i]);
                }
                db.execSQL(sql, newBindArgs);
            } else {
                db.execSQL(sql);
            }

            flag = true;
        } catch (Exception e) {
        }

        // notifyDBChange runs only after a successful statement, so a failed one sends no change
        // notification.
        if (flag) {
            notifyDBChange();
        }

        return flag;
    }
}
