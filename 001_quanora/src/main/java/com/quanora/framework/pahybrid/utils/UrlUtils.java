/*
 * Resolves page URLs for the hybrid container. computePath keeps absolute http, https and file
 * URLs and resolves relative ones against a base URL or a module's local files. It then appends an
 * app version parameter and, outside production, environment parameters. Configuration is read
 * once when the class loads, so later config changes are not seen. The remaining helpers inspect
 * or trim URL strings.
 */
package com.quanora.framework.pahybrid.utils;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.entity.ModuleInfo;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class UrlUtils {

    private static String ssEnv;
    private static String pafEnv;
    private static boolean isOnlineForH5 = false;
    private static String baseUrl = "";

    static {
        ssEnv = PAConfig.getConfig("SS_ENV");
        pafEnv = PAConfig.getConfig("PAF_ENV");
        isOnlineForH5 = "true".equals(PAConfig.getConfig("IS_ONLINE_FOR_H5"));
        baseUrl = PAConfig.getConfig("url_baseUrl");
    }

    /**
     * 路径计算
     * 网络地址,直接返回
     * 目录地址,path, 需要根据file://协议, 拼接成真实的地址返回
     */
    public static String computePath(String mid, String url) {

        if (TextUtils.isEmpty(url)) {
            return url;
        }

        String realUrl = "";
        if (URLUtil.isNetworkUrl(url)) {
            // 路径是网络网址(http://\https://)
            realUrl = url;
        } else if (URLUtil.isFileUrl(url)) {
            realUrl = url;
        } else  {
            // 路径是相对地址,在线直接拼接&线下取模块中的地址

            if (isOnlineForH5) {
                realUrl = baseUrl + "/" + url;
            } else {
                ModuleInfo mInfo = PAHappy.getInstance().getModuleInfo(mid);
                if (mInfo == null) {
                    realUrl = url;
                } else {
                    realUrl = mInfo.getFileAbsolutePath(url);
                }
            }
        }

        String sVersion = "ydandroid_version=" + AppGlobal.versionCode;
        // Skipped when the parameter is already present, so repeated calls don't stack it. With
        // versionCode 12, "a.html" becomes "a.html?ydandroid_version=12" and "a.html?x=1" becomes
        // "a.html?x=1&ydandroid_version=12". A "?" at index 0 counts as absent.
        if (realUrl.indexOf(sVersion) < 0) {
            if (realUrl.indexOf("?") > 0) {
                realUrl += "&"+sVersion;
            } else {
                realUrl += "?"+sVersion;
            }
        }

        // 正式环境直接返回, 其他环境拼接环境参数
        realUrl = appendEnv(realUrl);


        return realUrl;
    }

    /**
     * 根据web路径和参数,生成获取路径
     */
    public static String computePath(String mid, String url,
            List<NameValuePair> pairList) {
        String fUrl = computePath(mid,url);
        if (pairList != null && pairList.size() > 0 ) {
            if (!TextUtils.isEmpty(fUrl)) {
                // Pairs are form-encoded as k=v joined by & and come after the version and
                // environment parameters. An empty base URL skips them.
                if (fUrl.indexOf("?") > 0) {
                    fUrl += "&";
                } else {
                    fUrl += "?";
                }
                String queryString = URLEncodedUtils.format(pairList, "utf-8");
                fUrl += queryString;
            }

        }
        return fUrl;
    }

    private static String appendEnv(String realUrl){
        String envUrl = "";
        // The comparison ignores case. Any other value adds both parameters, e.g. ssEnv test gives
        // ...&ssEnv=test&pafEnv=...; a missing value appends the text "null".
        if("prd".equalsIgnoreCase(ssEnv)) {
            // 正式环境, 无需拼接参数
            envUrl = realUrl;
        } else {
            // 其他环境, 拼接参数
            if (realUrl.indexOf("?") > 0) {
                envUrl = realUrl + "&" + "ssEnv=" + ssEnv + "&pafEnv="+ pafEnv;
            } else {
                envUrl = realUrl + "?" + "ssEnv="+ssEnv + "&pafEnv=" + pafEnv ;
            }
        }

        return envUrl;
    }

    /**
     * 判断是否为带协议头的URL
     */
    public static boolean isUrl(String url){
            boolean flagUrl = true;
            // True for any non-empty string containing "://" anywhere, not only at the start.
            if(TextUtils.isEmpty(url)){
                flagUrl = false;
            }else if (!(url.contains("://"))){
                flagUrl = false;
            }
        return flagUrl;
    }

    /**
     *获取url简写地址
     */
    public static String getSimpleUrl(String originUrl){
        String simpleUrl = "";
        if(!TextUtils.isEmpty(originUrl)){
            int index = originUrl.indexOf("?");
            // No "?", or a "?" at index 0, returns the input whole, and null or empty input
            // returns "". Otherwise the query is cut, e.g. "p/a.html?x=1" gives "p/a.html".
            if(index <= 0){
                return originUrl;
            }
            simpleUrl = originUrl.substring(0,index);
        }
        return simpleUrl;
    }

}
