/*
 * Keeps one download record per cache key in a private preferences file, stored as a JSON string
 * with the file path, the total network length and a status code. saveFile writes a record, and
 * getFile reads it back as a DownloadFileSave. That object's downloaded length comes from the file
 * on disk at read time, not from the JSON. getUsableCachePath accepts a record only when it is
 * finished and its path still names a regular file. A partial record therefore tells a resumed
 * download how many bytes it already holds through the file's current size.
 */
package com.quanora.framework.basiclibrary.http.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 下载记录：按缓存 key 记下文件路径和下载状态（完成 / 断点），保存在 SharedPreferences 中
 */
public class DownloadFileSaveUtil {
    private static final String PREFERENCES_NAME = "download_file_save";

    /**
     * 已下载完成且文件仍在时返回其路径，否则返回 null
     */
    public static String getUsableCachePath(Context context, String key) {
        DownloadFileSave fileSave = getFile(context, key);
        // A finished record whose file has been deleted gives null, so the caller downloads again
        // rather than pointing at a missing path.
        if (fileSave != null && fileSave.getDownloaStatus() == DownloadFileSave.STATUS_FINISH
                && new File(fileSave.mFilePath).isFile()) {
            return fileSave.mFilePath;
        }
        return null;
    }

    /**
     * 读出记录，已下载的长度按文件现在的长度算；没有记录时返回 null
     */
    public static DownloadFileSave getFile(Context context, String key) {
        String value = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            String path = json.getString("path");
            // A finished record ignores the stored networkLength; its constructor sets the total
            // to the file's current length instead.
            if (json.getInt("status") == DownloadFileSave.STATUS_FINISH) {
                return new DownloadFileSave(path);
            }
            return new DownloadFileSave(path, json.getLong("networkLength"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveFile(Context context, String key, DownloadFileSave fileSave) {
        try {
            JSONObject json = new JSONObject();
            json.put("path", fileSave.mFilePath);
            json.put("networkLength", fileSave.mNetworkFileLength);
            json.put("status", fileSave.getDownloaStatus());
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(key, json.toString());
            // commit blocks until the value is written and returns whether it succeeded; that
            // result is not checked here.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class DownloadFileSave {
        public static final int STATUS_FINISH = 200; // 下载完成
        public static final int STATUS_PART = 300; // 下载了一部分，可断点续传

        public final String mFilePath;
        public long mFileLength; // 已下载的长度
        public long mNetworkFileLength; // 网络文件的总长度
        private final int mStatus;

        /**
         * 下载完成的文件
         */
        public DownloadFileSave(String filePath) {
            mFilePath = filePath;
            // The length is read once, when the object is built; a missing file gives 0, so a
            // partial record for a deleted file resumes from byte 0.
            mFileLength = new File(filePath).length();
            mNetworkFileLength = mFileLength;
            mStatus = STATUS_FINISH;
        }

        /**
         * 下载中断的文件
         * @param networkFileLength 网络文件的总长度
         */
        public DownloadFileSave(String filePath, long networkFileLength) {
            mFilePath = filePath;
            mFileLength = new File(filePath).length();
            mNetworkFileLength = networkFileLength;
            mStatus = STATUS_PART;
        }

        public int getDownloaStatus() {
            return mStatus;
        }
    }
}
