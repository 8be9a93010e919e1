/*
 * Flattens a JSON manifest of web resources into a list of per-file maps. getFileList parses the
 * text, derives a root name from the rootpath field and hands the wwwroot array to forEachFile.
 * forEachFile walks folders recursively and emits one map per file, holding its URL, relative path
 * and fixed starting values. A JSON error anywhere in the tree discards the whole result and
 * returns null.
 */
package com.quanora.framework.pahybrid.utils;

import com.quanora.framework.basiclibrary.http.HttpHelper;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestManager {

    public static final String TAG = ManifestManager.class.getSimpleName();

    //单例
    private static ManifestManager instance;

    //单例构造器
    private ManifestManager() {
    }

    //单例
    public static ManifestManager getInstance() {
        if (instance == null) {
            instance = new ManifestManager();
        }
        return instance;
    }

    public void loadManifest() {
    }

    /**
     * 获取需要更新的文件清单
     */
    public List<HashMap<String, String>> getFileList(String manifestData, String version,
            String urlHost) {
        if (manifestData == null) {
            return null;
        }
        List<HashMap<String, String>> mManifestFileList = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject json = new JSONObject(manifestData);
            String rootpath = json.optString("rootpath");
            String rootname = "";
            // Keeps only the last segment, including its leading slash. rootpath "a/b/www" gives
            // "/www", "www" with no slash is used whole, and a missing rootpath gives "". File
            // paths are built under this name, not under the full rootpath.
            int index = rootpath.lastIndexOf("/");
            if (index == -1) {
                rootname = rootpath;
            } else {
                rootname = rootpath.substring(index);
            }
            PALog.d(TAG, "rootpath=" + rootpath + " rootname=" + rootname + " version=" + version);

            // A missing wwwroot array throws JSONException here, and the method then returns null.
            forEachFile(json.getJSONArray("wwwroot"), rootname, version, urlHost,
                    mManifestFileList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return mManifestFileList;
    }

    /**
     * 递归获取所有文件
     */
    private void forEachFile(JSONArray jsonArray, String rootpath, String version, String urlHost,
            List<HashMap<String, String>> list) throws JSONException {
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            boolean isFolder = false;
            // Only the string "1" marks a folder; a missing folder field defaults to "0", meaning
            // a file.
            String folder = json.optString("folder", "0");
            if ("1".equals(folder)) {
                isFolder = true;
            }
            String name = json.optString("name", "");
            String lastModified = json.optString("lastModified", "");
            String path = FileUtil.splitJointPath(rootpath, name);
            String fileUrl = FileUtil.splitJointPath(urlHost, path);
            // A name starting with "/" is resolved against the host of urlHost rather than the
            // manifest root. Only fileUrl changes; path still joins rootpath and name.
            if (name.startsWith("/")) {
                fileUrl = FileUtil.splitJointPath(HttpHelper.getHostFromUrl(urlHost), name);
                PALog.w(TAG, "相对host路径的文件：" + fileUrl);
            }
            if (isFolder) {
                // A folder without a children array throws and aborts the whole walk. Children are
                // joined under this folder's path, so each level of nesting extends the path.
                JSONArray children = json.getJSONArray("children");
                forEachFile(children, path, version, urlHost, list);
            } else {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("URL", fileUrl);
                data.put("path", path);
                // Only files reach this branch, so isFolder is always "0" here. state and action
                // start at "0", and every entry gets the caller's version.
                data.put("isFolder", isFolder ? "1" : "0");
                data.put("lastModified", lastModified);
                data.put("state", "0");
                data.put("version", version);
                data.put("action", "0");
                list.add(data);
            }
        }

    }
}
