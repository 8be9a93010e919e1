/*
 * Builds the javascript: URLs that prepare a WebView for the bridge. One loads the bridge script
 * from the app assets, and the other registers a plugin's method names with the script's global
 * object so the page can call them. PROTOCOL is the marker Bridge checks on URLs coming back from
 * the page.
 */
package com.quanora.framework.pahybrid.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.plugin.IPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class JsInject {

    public static final String TAG = JsInject.class.getName();
    public static final String PROTOCOL_HEADER = "javascript:";
    /**
     * 协议类型标志
     */
    public static final String PROTOCOL = "pahybridkit";
    /**
     * call 调用
     */
    public static final String CALL_PROTOCOL = "call";

    /**
     * JS文件名称
     */
    private static final String JsFileName = "PAHybridKit.js";
    /**
     * 全局的js对象
     */
    private static final String INJECT_GLOBAL_VALUE = "PAHybridKit";
    /**
     * 默认的模块
     */
    public static final String DEFAULT_MODULE_NAME = "YD";

    public static String pretreatment(Context context) {
        String script = getStringFromAssetsFile(context, JsFileName);
        // If the asset cannot be read, the result is only the javascript: prefix.
        script = PROTOCOL_HEADER + script;
        return script;
    }

    public static String getInjectString(IPlugin plugin) {
        /**
         * 1. 注册的模块ID协议
         */
        String pluginName = plugin.getPluginName();
        // Plugins without a name are registered under DEFAULT_MODULE_NAME.
        if (TextUtils.isEmpty(pluginName)) {
            pluginName = DEFAULT_MODULE_NAME;
        }
        return getInjectString(plugin.getClass(), pluginName);
    }

    public static String getInjectString(Class aClass, String moduleName) {
        /**
         * 2. 获取方法名称
         */
        String jsPrefix = PROTOCOL_HEADER + INJECT_GLOBAL_VALUE + ".inject(\""
                + moduleName + "\"" + ", [";
        String jsSuffix = "]);";
        StringBuffer jsString = new StringBuffer("");
        jsString.append(jsPrefix);
        // getMethods returns every public method, including those inherited from Object, in no
        // particular order, and an overloaded name appears once per overload. For module YD with
        // methods show and hide, the text has the form javascript:PAHybridKit.inject("YD",
        // ["show", "hide", ...]); and Object's names are also in the list.
        Method[] methods = aClass.getMethods();
        String methodPre = "\"";
        String methodSuf = "\"";
        String methodSeparation = ", ";
        for (int i = 0, length = methods.length; i < length; i++) {
            Method mtd = methods[i];
            String methodName = mtd.getName();
            // The last name gets no separator, so the array has no trailing comma.
            if (i == length - 1) {
                jsString.append(methodPre + methodName + methodSuf);
            } else {
                jsString.append(methodPre + methodName + methodSuf + methodSeparation);
            }
        }
        jsString.append(jsSuffix);
        PALog.d(TAG, "getInjectString:" + jsString);
        return jsString.toString();
    }

    private static String getStringFromAssetsFile(Context context, String fileName) {
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets()
                    .open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String result = "";
            String line = "";
            // readLine drops line terminators, so the lines are joined with no newline between
            // them.
            while ((line = bufReader.readLine()) != null)
                result += line;
            return result;
        } catch (Exception e) {
            // Read failures are printed and fall through to the empty result.
            e.printStackTrace();

        }
        return "";
    }
}
