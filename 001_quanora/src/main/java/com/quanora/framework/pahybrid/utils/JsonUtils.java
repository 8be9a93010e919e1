/*
 * Helpers over org.json. Two converters turn an array of module records (keys name, cname,
 * version) into a ModuleInfo list or a map keyed by module id. Small getters read one field,
 * swallow JSONException and return null or -1 instead. escapeJsonString escapes backslashes and
 * single quotes.
 */
package com.quanora.framework.pahybrid.utils;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.entity.ModuleInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    public static ArrayList<ModuleInfo> convertJsonToList(JSONArray jsonArray) {
        // A null array gives null rather than an empty list; an empty array gives an empty list.
        if (jsonArray == null) {
            return null;
        }

        ArrayList<ModuleInfo> result = new ArrayList<>();
        if (jsonArray != null)  {
            for (int i = 0; i < jsonArray.length(); i++)  {
                ModuleInfo module = new ModuleInfo();
                try {
                    // Goes through getString, so a missing key does not skip the element: the
                    // module is still added with that field set to null.
                    module.setMid(JsonUtils.getString(  (JSONObject)jsonArray.get(i), "name"));
                    module.setName(JsonUtils.getString(  (JSONObject)jsonArray.get(i), "cname"));
                    module.setVersion(JsonUtils.getString(  (JSONObject)jsonArray.get(i), "version"));
                    result.add(module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static HashMap<String, ModuleInfo> convertJsonToMap(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        HashMap<String, ModuleInfo> result = new HashMap<>();
        if (jsonArray != null)  {
            for (int i = 0; i < jsonArray.length(); i++)  {
                ModuleInfo module = new ModuleInfo();
                try {
                    // Unlike convertJsonToList, this calls getString directly. An element missing
                    // any of the three keys throws and is left out of the map.
                    module.setMid(((JSONObject)jsonArray.get(i)).getString("name"));
                    module.setVersion( ((JSONObject)jsonArray.get(i)).getString("version"));
                    module.setName( ((JSONObject)jsonArray.get(i)).getString("cname"));
                    // Modules that share a name overwrite earlier ones, so the last one wins.
                    result.put(module.getMid(), module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String getString(JSONObject jsonObject, String key) {
        if (jsonObject != null  && !TextUtils.isEmpty(key)) {
            try {
                // A null object, an empty key or a missing field all yield null.
                return jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                PALog.i(TAG,"jsonObject中没有这个字段:" + key);
                return null;
            }
        }
        return null;
    }

    public static int getInt(JSONObject jsonObject, String key) {
        if (jsonObject != null  && !TextUtils.isEmpty(key)) {
            try {
                // -1 is returned for a missing or unreadable field and for null input, so a stored
                // -1 cannot be told apart from absence.
                return jsonObject.getInt(key);

            } catch (JSONException e) {
                e.printStackTrace();
                PALog.i(TAG,"jsonObject中没有这个字段:" + key);
                return -1;

            }
        }
        return -1;
    }

    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        if (jsonObject != null  && !TextUtils.isEmpty(key)) {
            try {
                // Gives null when the field is missing or is not an array, as well as for null
                // input.
                return jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
                PALog.w(TAG, "json解析找不到" + key);
            }
        }
        return null;
    }

    public static String escapeJsonString(String jsonString) {
        String result = jsonString;
        // 先转义反斜杠, 再转义单引号, 避免新加的反斜杠被重复转义
        result = result.replaceAll("\\\\", "\\\\\\\\");
        result = result.replaceAll("\\'", "\\\\'");
        return result;
    }
}
