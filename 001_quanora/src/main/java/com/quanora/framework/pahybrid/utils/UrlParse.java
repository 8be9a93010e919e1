/*
 * Small string checks on a URL's scheme: getProtocol extracts the text before the first "://", and
 * isStandardProtocol tests it against http, https and file.
 */
package com.quanora.framework.pahybrid.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This Class is parse protocol header
 *
 */
public class UrlParse {

    /** 标准协议头部 */
    private static final String[] PROTOCOL_HEADER_SET = {"http", "https", "file"};

    /** 协议头部特征 */
    private static String PROTOCOL_HEADER_FLAG = "://";

    /**
     * 获取协议,无效协议返回""
     */
    public static String getProtocol(String url) {
        String protocol = "";
        if(TextUtils.isEmpty(url)) {
            return protocol;
        }

        int index = url.indexOf(PROTOCOL_HEADER_FLAG);
        if(index > 0) {
            protocol = url.substring(0, index);
        }

        return protocol;
    }

    /**
     * 判断传入协议是否标准协议
     */
    public static boolean isStandardProtocol(String protocol) {

        for(int i = 0; i < PROTOCOL_HEADER_SET.length; i++) {
            // Exact, case-sensitive match, so "HTTP" is not standard; a null argument returns
            // false.
            if(PROTOCOL_HEADER_SET[i].equals(protocol)) {
                return true;
            }
        }

        return false;
    }


    /**
     * 解析URL
     */
    public static Map<String, String> parse(String url) {

        Map<String, String> map = new HashMap<String, String>();
        url.indexOf(PROTOCOL_HEADER_FLAG);
        //misc://pa.ssoLogin/?call=###&func=###&param=
        return map;
    }


    public static int getIndexProtocolSuffix(String url){
        // Returns -1 when the marker is absent.
        return  url.indexOf("://");

    }

}
