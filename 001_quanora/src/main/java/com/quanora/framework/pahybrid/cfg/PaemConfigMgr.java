/*
 * Parses the configuration XML once into a PaemConfigGroup tree and keeps two static indexes built
 * from it. configs maps the key of each node that passes the environment check to its value, and
 * envs maps each top-level group's name to the environments found beneath it. getConfig and the
 * env getters read only configs, so they return null before init and for hidden nodes. Outside
 * production, values for SS_ENV, PAF_ENV and IS_ONLINE_FOR_H5 saved in shared preferences override
 * the XML at init: those nodes are reset and configs is rebuilt.
 */
package com.quanora.framework.pahybrid.cfg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PaemConfigMgr {
    protected static final String TAG = PaemConfigMgr.class.getSimpleName();

    public static final String PREFERENCES = "kepler_env.preferences";

    /** name of config xml */
    public static String configName = "kepler_config";

    public static final String SS_ENV = "SS_ENV";
    public static final String PAF_ENV = "PAF_ENV";

    /** 是否初始化 */
    public static boolean IS_INIT = false;

    private static PaemConfigGroup rootConfig;

    /**
     * A later node with the same key overwrites an earlier one, and group names map to their env.
     */
    private static HashMap<String, String> configs = new HashMap<String, String>();

    /** tag => env set */
    private static HashMap<String, Set<String>> envs = new HashMap<String, Set<String>>();

    /**
     * @param context
     * @param resources resources
     * @param id resource id
     */
    @SuppressLint("NewApi")
    public static void init(Context context, Resources resources, int id) {
        PALog.w(TAG, TAG + ".init() IS_INIT=" + IS_INIT + ": " + resources);
        // Returns before IS_INIT is set, so a later call with a context can still initialise.
        if (context == null) {
            PALog.i(TAG, "There is no Context. Is this on the lock screen?");
            return;
        }

        if (IS_INIT)
            return;
        // Set before parsing so that repeated calls return early. It is cleared only if parsing
        // throws, so after a zero id no later call loads config.
        IS_INIT = true;

        if (id == 0) {
            PALog.w(TAG, configName + ".xml missing. Ignoring...");
            return;
        }

        PALog.i(TAG, "init " + TAG + " begin =======================");

        XmlResourceParser xml = resources.getXml(id);

        try {
            // makeQuickIndex must fill configs before openLog and isPrdEnv run, because both read
            // it.
            rootConfig = parseXml(xml);
            makeQuickIndex(rootConfig);
            if (openLog()) {
                printConfigLog(rootConfig);
            }
            if (!isPrdEnv()) {
                resetBySharedPreference(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IS_INIT = false;
        } finally {
            xml.close();
        }

        PALog.i(TAG, "init " + TAG + " end =======================");
    }

    private static PaemConfigGroup parseXml(XmlResourceParser xml) throws Exception {
        int eventType = -1;
        String tag;
        PaemConfigGroup parent = null;
        PaemConfigGroup rootConfig = null;
        PaemConfig curConfig = null;
        // Each START_TAG makes a node under the current parent, and a group then becomes the
        // parent. A group's END_TAG steps back to its own parent, while a leaf's END_TAG changes
        // nothing. The first group seen becomes the root.
        while ((eventType = xml.getEventType()) != XmlPullParser.END_DOCUMENT) {
            tag = xml.getName();
            if (eventType == XmlPullParser.START_TAG) {
                curConfig = parse2ConfigItem(xml, parent, tag);
                if (rootConfig == null && curConfig.isPaemConfigGroup()) {
                    rootConfig = (PaemConfigGroup) curConfig;
                }
                if (parent != null) {
                    parent.addConfig(curConfig);
                }
                if (curConfig.isPaemConfigGroup()) {
                    parent = (PaemConfigGroup) curConfig;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (isGroupConfig(tag)) {
                    parent = parent.getParent();
                }
            }
            xml.next();
        }
        PALog.i(TAG, "init xml finished");
        return rootConfig;
    }

    private static PaemConfig parse2ConfigItem(XmlResourceParser xml, PaemConfigGroup parent, String tag) {
        // Groups read name and env; other elements use the tag as key and read host and value.
        if (isGroupConfig(tag)) {
            String name = xml.getAttributeValue(null, "name"); //$NON-NLS-1$
            String env = xml.getAttributeValue(null, "env"); //$NON-NLS-1$
            return new PaemConfigGroup(name, env, parent);
        }
        String host = xml.getAttributeValue(null, "host"); //$NON-NLS-1$
        String value = xml.getAttributeValue(null, "value"); //$NON-NLS-1$
        return new PaemConfig(tag, host, value, parent);
    }
    
    /**
     * Configuring whether to print the log
     *
     * @return
     */
    private static boolean openLog() {
        // Logging stays on unless IS_SECURITY_LOG is exactly "true", which includes the case where
        // the key is absent.
        return !"true".equals(getConfig("IS_SECURITY_LOG")); //$NON-NLS-1$
    }

    private static void printConfigLog(PaemConfigGroup config) {
        PALog.i(TAG, config.toString());

        for (PaemConfig c : config.getConfigs()) {
            if (c.isPaemConfigGroup()) {
                printConfigLog((PaemConfigGroup) c);
            } else {
                PALog.i(TAG, c.toString());
            }
        }

        PALog.i(TAG, "</" + config.getConfigTag() + ">");
    }

    private static boolean isGroupConfig(String tagName) {
        return PaemConfigGroup.GROUP_CONFIG_TAG.equals(tagName);
    }

    /**
     * Pre-order walk over the whole tree; nodes hidden by environment still feed envs.
     */
    private static void makeQuickIndex(PaemConfig config) {
        if (config != null) {
            add2EnvQuickIndex(config);
            add2QuickIndexIfMeatEnv(config);
            if (config.isPaemConfigGroup()) {
                PaemConfigGroup configGroup = (PaemConfigGroup) config;

                for (PaemConfig c : configGroup.getConfigs()) {
                    makeQuickIndex(c);
                }
            }
        }
    }

    private static void add2QuickIndexIfMeatEnv(PaemConfig config) {
        if (config != null && config.isEnvMeatRootEnv()) {
            configs.put(config.getKey(), config.getValue());
        }
    }

    private static void add2EnvQuickIndex(PaemConfig config) {
        if (config != null) {
            // For example, a top group named SS_ENV with env stg1 that contains groups with env
            // stg2 and prd gives SS_ENV → {stg1, stg2, prd}. configs gets SS_ENV → stg1 and skips
            // the stg2 and prd branches. The root has no top group and adds nothing, and empty
            // envs and stg are left out.
            PaemConfigGroup top = config.getTopEnvConfig();
            if (top != null) {
                String configTagHasEnv = top.getKey();
                String env = config.getEnv();

                if (!TextUtils.isEmpty(env) && !"stg".equals(env))
                    putEnv(envs, configTagHasEnv, env);
            }
        }
    }

    /** 存入map */
    private static void putEnv(HashMap<String, Set<String>> map, String key, String value) {
        // Each key has its own HashSet, so rebuilding the index adds no duplicates.
        if (map.containsKey(key)) {
            Set<String> set = map.get(key);
            set.add(value);
        } else {
            Set<String> set = new HashSet<String>();
            set.add(value);
            map.put(key, set);
        }
    }

    /**
     * Returns the map itself rather than a copy.
     */
    public static HashMap<String, String> getConfigMap() {
        return configs;
    }

    public static String getConfig(String key) {
        return configs.get(key);
    }

    /**
     * 获取H5的配置
     *
     * @return
     */
    public static ArrayList<PaemConfig> getList() {
        /**
         * 取出"webresource"标签下的信息
         */
        PaemConfig config = rootConfig == null ? null : rootConfig.find("webresource"); //$NON-NLS-1$
        // Only a visible group named webresource yields its children, as its live list; otherwise,
        // and before init, null is returned.
        if (config != null && config.isPaemConfigGroup()) {
            PaemConfigGroup configGroup = (PaemConfigGroup) config;
            return configGroup.getConfigs();
        } else {
            PALog.i(TAG, "没有找到H5的模块信息"); //$NON-NLS-1$
        }
        return null;

    }

    public static String getSsEnv() {
        return configs.get(PaemConfigMgr.SS_ENV);
    }

    public static String getPafEnv() {
        return configs.get(PaemConfigMgr.PAF_ENV);
    }

    // *** 修改环境相关 ***
    /** 按SharedPreference中保存的环境配置重置当前配置 */
    private static void resetBySharedPreference(Context context) {
        // Each saved value defaults to the XML value, so when nothing is saved all three compare
        // equal and nothing is rebuilt.
        String ssValueInConfig = getConfig(SS_ENV);
        String pafValueInConfig = getConfig(PAF_ENV);
        String onlineInConfig = getConfig("IS_ONLINE_FOR_H5");

        String ssResetValue = getResetEnv(context, SS_ENV, ssValueInConfig);
        String pafResetValue = getResetEnv(context, PAF_ENV, pafValueInConfig);
        String onlineResetValue = getResetEnv(context, "IS_ONLINE_FOR_H5", onlineInConfig);

        if (!TextUtils.equals(ssValueInConfig, ssResetValue) || !TextUtils.equals(pafValueInConfig, pafResetValue) || !TextUtils.equals(onlineInConfig, onlineResetValue)) {
            // configs is rebuilt rather than patched because a changed group env changes which
            // descendants are visible. envs is left as is.
            configs.clear();
            resetConfig(SS_ENV, ssResetValue);
            resetConfig(PAF_ENV, pafResetValue);
            resetConfig("IS_ONLINE_FOR_H5", onlineResetValue);
            makeQuickIndex(rootConfig);
        }
    }

    private static void resetConfig(String key, String value) {
        // find applies the environment check, so a node hidden in the current environment is not
        // reset. For a group, the new value becomes its env.
        PaemConfig config = rootConfig.find(key);
        if (config != null) {
            config.resetLogicValue(value);
            PALog.i(TAG, "修改配置" + key + " 的逻辑值为" + value);
        } else {
            PALog.i(TAG, "没有找到配置修改配置失败，key ＝ " + key);
        }
    }

    /** 修改H5是否在线的配置 */
    public static void resetOnlineH5(Context context, String online) {
        // Like resetEnv, this only saves. resetBySharedPreference applies it at a later init, and
        // only when SS_ENV is not prd at that time.
        saveResetConfig(context, "IS_ONLINE_FOR_H5", online);
    }

    /** 修改SS和PAF的环境配置 */
    public static void resetEnv(Context context, String ssEnv, String pafEnv) {
        saveResetConfig(context, SS_ENV, ssEnv);
        saveResetConfig(context, PAF_ENV, pafEnv);
    }

    /** 修改环境用作测试逻辑，每次重启都生效 */
    public static void resetEnvForTest(Context context, String ssEnv, String pafEnv) {
        // Applies the change at once by resetting and reindexing, then saves it so that a later
        // init applies it again.
        configs.clear();
        resetConfig(SS_ENV, ssEnv);
        resetConfig(PAF_ENV, pafEnv);
        makeQuickIndex(rootConfig);
        saveResetConfig(context, SS_ENV, ssEnv);
        saveResetConfig(context, PAF_ENV, pafEnv);
    }

    public static boolean isPrdEnv() {
        // Case-insensitive; false when SS_ENV is absent.
        return "prd".equalsIgnoreCase(configs.get(SS_ENV));
    }

    /**
     * 返回指定配置组的可选环境（已排序），没有则返回null
     */
    public static String[] getEnvironments(String configTagHasEnv) {
        Set<String> set = envs.get(configTagHasEnv);
        if (set == null || set.isEmpty()) {
            return null;
        }

        if (!isPrdEnv()) {
            // The removal edits the stored set, not a copy.
            set.remove("prd");
        }

        String[] array = set.toArray(new String[set.size()]);
        // Lexicographic order, so {stg2, stg1} gives [stg1, stg2].
        Arrays.sort(array);
        return array;
    }

    private static void saveResetConfig(Context context, String key, String value) {
        SharedPreferencesUtil.setValue(context, PREFERENCES, key, value);
    }

    private static String getResetEnv(Context context, String key, String defaultValue) {
        // The stored value is cast to String.
        return (String) SharedPreferencesUtil.getValue(context, PREFERENCES, key, defaultValue);
    }
}
