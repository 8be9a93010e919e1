/*
 * Checks that an online-configuration reply holds a tmx object with a string tmx_switch, and logs
 * whether that lookup worked; it returns nothing and writes nothing to the context.
 */
package com.quanora.iloanlib.platform.utils;

import android.content.Context;

import com.quanora.framework.basiclibrary.log.PALog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析在线配置的JSON响应
 */
public class ConfigureUtils {

    private final static String TAG = "ConfigureUtils";
    private static final String TMX = "tmx";
    private static final String TMX_SWITCH ="tmx_switch";

    /**
     * 读取在线配置中的tmx开关
     * @param context
     * @param response
     */
    public static void setting(Context context, String response) {
        // This is a substring test, not a parse: a reply without the text code is logged as a
        // failure, and a null response throws NullPointerException.
        if (!response.contains("code"))
        {
            PALog.e(TAG, "在線配置失敗reason:" + response);
            return;
        }
        try {
            JSONObject jo = new JSONObject(response);
            JSONObject tmxjo = jo.getJSONObject(TMX);
            tmxjo.getString(TMX_SWITCH);
            PALog.d(TAG, "在線配置成功");
        } catch (JSONException e) {
            e.printStackTrace();
            PALog.e(TAG, "在線配置失敗");
        }
    }

}
