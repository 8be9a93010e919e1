package com.quanora.framework.pahybrid.webview.client;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.plugin.IPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class InvokeNativeForCallProtocol {

    private final String TAG = InvokeNativeForCallProtocol.class.getName();
    /**
     * Maps each interface name to its plugin and method table; only addJavascriptInterfaceSafe
     * fills it.
     */
    protected HashMap<String, PluginMethodsVO> mClassMap = new HashMap<String, PluginMethodsVO>();

    private static InvokeNativeForCallProtocol invokeNativeForCallProtocol;

    private InvokeNativeForCallProtocol() {

    }
    /**
     * Creates a new instance on each call, so each caller starts with an empty registry of its
     * own.
     */
    public static InvokeNativeForCallProtocol getInstance() {
        return new InvokeNativeForCallProtocol();
    }

    class PluginMethodsVO {
        // map中方法名称拼接规则为[方法名]_[参数1个缩写]_[参数2个缩写]....
        // 例如类A中有个方法public void a1(String p1, String p2)
        // 则在map中便有一个key-value对 "a1_S_S": a1的方法体
        HashMap<String, Method> mMethodsMap = new HashMap<String, Method>();

        IPlugin plugin;

        PluginMethodsVO(IPlugin plugin) {
            this.plugin = plugin;
        }
    }

    /**
    * 新增对象的描述
    *
     * @param object             对象
     * @param interfaceName      对象被js索引的别名
     */
    public void addJavascriptInterfaceSafe(IPlugin object, String interfaceName) {
        // Null objects and empty names are ignored. A name that is already present keeps its first
        // plugin, and later registrations under that name are dropped.
        if (object != null && !TextUtils.isEmpty(interfaceName)) {
            if (mClassMap.containsKey(interfaceName))
                return;
            PluginMethodsVO pluginVO = new PluginMethodsVO(object);
            mClassMap.put(interfaceName, pluginVO);
            loadOtherMethodsMap(pluginVO);
        }
    }


    private void loadOtherMethodsMap(PluginMethodsVO pluginVO) {
        if (pluginVO == null)
            return;

        HashMap<String, Method> mClassMethodMap = pluginVO.mMethodsMap;
        Method[] methods = null;
        // getDeclaredMethods lists methods declared in the plugin's own class, not inherited ones,
        // so inherited methods get no key.
        methods = pluginVO.plugin.getClass()
                .getDeclaredMethods();

        for (Method method : methods) {
            String sign = null;
            if ((sign = genJavaMethodSign(method)) != null) {
                // Methods whose keys collide, such as overloads taking int and long, share one
                // entry, and the one put last wins.
                mClassMethodMap.put(sign, method);
            }
        }
    }

    /**
     * Builds the lookup key by mapping String to _S; int, long, float and double to _N; boolean to
     * _B; JSONObject to _O; and anything else to _P. For example, show(String, int) becomes
     * show_S_N.
     */
    private String genJavaMethodSign(Method method) {
        String sign = method.getName();
        Class<?>[] argsTypes = method.getParameterTypes();
        for (int k = 0, len = argsTypes.length; k < len; ++k) {
            Class<?> cls = argsTypes[k];
            if (cls == String.class) {
                sign += "_S";
            } else if (cls == int.class || cls == long.class
                    || cls == float.class || cls == double.class) {
                sign += "_N";
            } else if (cls == boolean.class) {
                sign += "_B";
            } else if (cls == JSONObject.class) {
                sign += "_O";
            } else {
                sign += "_P";
            }
        }
        return sign;
    }


    public String callNative(final WebView webView, String pUrl) {
        PALog.i(TAG, "callNative url: " + pUrl);
        // On API level 10 or lower nothing is parsed and the empty string is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

            String methodName = null;
            String interfaceName = null;
            String argsType[] = null;
            Object[] Arguments = null;
            if (pUrl.startsWith("call://")) {
                PALog.i(TAG, "call method :" + pUrl);
                try {
                    methodName = pUrl.substring(pUrl.indexOf("call://")
                            + "call://".length(), pUrl.indexOf("("));
                    if (methodName.indexOf(".") > 0) {
                        interfaceName = methodName.substring(0, methodName.indexOf("."));
                        methodName = methodName.substring(methodName.indexOf(".") + 1, methodName.length());
                    }

                    final String type = "string";// default type
                    String Args[] = null;
                    String paramString = pUrl.substring(pUrl.indexOf("(") + 1, pUrl.lastIndexOf(")"));
                    if (paramString != null && paramString.length() > 0) {
                        // Arguments are double-quoted and separated by a pipe between closing and
                        // opening quotes. The parameter text "x"|"y" splits into two pieces, the
                        // first still starting with a quote and the last still ending with one,
                        // and trimming those quotes leaves x and y.
                        Args = paramString.split("\"\\|\"");
                        if (Args.length == 1) {
                            // A single argument keeps only the text between its first and last
                            // quote.
                            Args[0] = Args[0].substring(Args[0].indexOf("\"") + 1, Args[0].lastIndexOf("\""));
                        } else {
                            String first = Args[0];
                            String end = Args[Args.length - 1];

                            Args[0] = first.substring(first.indexOf("\"") + 1);
                            Args[Args.length - 1] = end.substring(0, end.lastIndexOf("\""));
                        }
                    }
                    // Empty parentheses leave Args null, so the key is the bare method name and
                    // invoke receives null arguments, which fits a method with no parameters.
                    if (Args != null) {
                        argsType = new String[Args.length];
                        Arguments = new Object[Args.length];
                        for (int i = 0; i < Arguments.length; ++i) {
                            // Every argument is typed as string, so the key gets one _S per
                            // argument and only methods whose parameters are all String can match.
                            argsType[i] = type;
                            try {
                                // A doubled pipe inside an argument becomes a single pipe, so a||b
                                // arrives as a|b.
                                Arguments[i] = Args[i].replaceAll("\\|\\|", "\\|");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }

                if (!TextUtils.isEmpty(interfaceName)) {
                    PluginMethodsVO pluginVO = mClassMap
                            .get(interfaceName);
                    if (pluginVO != null) {
                        IPlugin plugin = pluginVO.plugin;
                        Method method = getMethod(pluginVO.mMethodsMap,
                                methodName, argsType);
                        if (method == null) {
                            PALog.e(TAG, "not method :" + methodName);
                        } else {
                            try {
                                // Access failures and exceptions thrown by the plugin method are
                                // only printed; nothing about them reaches the page.
                                method.invoke(plugin,
                                        Arguments);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        PALog.e(TAG, "没有加载名字为" + interfaceName + "的插件");
                    }
                } else {
                    // A path with no interface part is looked up on the plugin registered as
                    // OuterCommon.
                    interfaceName = "OuterCommon";
                    PluginMethodsVO pluginVO = mClassMap
                            .get(interfaceName);
                    if (pluginVO != null) {
                        IPlugin plugin = pluginVO.plugin;
                        Method method = getMethod(pluginVO.mMethodsMap,
                                methodName, argsType);
                        if (method == null) {
                            PALog.e(TAG, "not method :" + methodName);
                        } else {
                            try {
                                method.invoke(plugin,
                                        Arguments);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        PALog.e(TAG, "没有加载名字为" + interfaceName + "的插件");
                    }

                }
            } else {
                PALog.i(TAG, "no call :" + pUrl);
            }
        }

        return "";
    }

    private Method getMethod(
            HashMap<String, Method> mClassMethodMap,
            String methodName, String[] argsType) {
        // An empty method name finds nothing. Otherwise the key is rebuilt from type names: string
        // gives _S, number _N, boolean _B, object _O, function _F, and anything else _P. With
        // method bar and types string and string, the key is bar_S_S.
        if (TextUtils.isEmpty(methodName))
            return null;
        String sign = methodName;
        if (argsType != null && argsType.length > 0) {
            int numIndex = 0;
            for (int k = 0, len = argsType.length; k < len; ++k) {
                String currType = argsType[k];
                if ("string".equals(currType)) {
                    sign += "_S";
                } else if ("number".equals(currType)) {
                    sign += "_N";
                    numIndex = (numIndex * 10) + k + 1;
                } else if ("boolean".equals(currType)) {
                    sign += "_B";
                } else if ("object".equals(currType)) {
                    sign += "_O";
                } else if ("function".equals(currType)) {
                    sign += "_F";
                } else {
                    sign += "_P";
                }
            }
        }
        return mClassMethodMap.get(sign);
    }

}
