/*
 * Collects the string and number constants of the hybrid framework: cache directory names, network
 * timeouts, and key names for local manifest entries, module JSON, the packaged config and JS
 * callbacks, grouped into nested classes by where the keys are used.
 */
package com.quanora.framework.pahybrid;

public class Constant {

    public final static String CHARSET_UTF8 = "UTF-8";
    /**
     * AppGlobal joins these under the files directory as cache_dir, cache_dir/webroot and
     * cache_dir/temp.
     */
    public final static String CACHE_DIR = "cache_dir";

    /**
     * 所有模块的文件路径root
     * */
    public final static String WEBROOT = "webroot";
    public final static String TEMP = "temp";
    /**
     * Timeouts are in milliseconds: 20 * 1000 = 20000 ms, or 20 seconds.
     */
    public final static long NET_CONNECT_TIMEOUT = 20 * 1000;
    public final static long NET_READ_TIMEOUT = 20 * 1000;

    /*************************** Common *******************************************/
    public final static String ORIGINAL_VERSION = "0000";

	/*
	 * 本地Manifest文件信息
	 */
    public static final class Manifest {
        public static final String URL = "URL";
        public static final String PATH = "path";
        public static final String IS_FOLDER = "isFolder";
        public static final String LAST_MODIFIED = "lastModified";
        public static final String STATE = "state";
        public static final String VERSION = "version";
        public static final String ACTION = "action";
    }

    /**
     * PAHappy.init passes the product id to TCAgent.init when PaemConfigMgr.isPrdEnv() is true,
     * and the test id otherwise.
     */
    public final static String kKPLTD_Appid_Test = "YOUR_TD_APP_ID_TEST"; //测试环境TCAgent注册码
    public final static String kKPLTD_Appid_Product = "YOUR_TD_APP_ID_PRODUCT"; //生产环境TCAgent注册码

    /*************************** Json *******************************************/
    public static final class Json {
        /**
         * The constant names differ from the JSON fields: the module id is read from "name" and
         * the display name from "cname".
         */
        public static final String MODULE_ID = "name";
        public static final String MODULE_NAME = "cname";
        public static final String MODULE_VERSION = "version";
    }

    /**
     * 约定的配置文件的Key
     */
    public static final class Config {
        public final static String MODULE_MANIFEST = "module_manifest";
        public final static String RSA_MODULUS = "rsa_modulus";
        public final static String RSA_EXPONENT = "rsa_exponent";

        public final static String WEB_RESOURCE = "webresource";
        public final static String WEB_RESOURCE_ITEM_NAME = "name";
        public final static String WEB_RESOURCE_ITEM_VERSION = "version";
        public final static String WEB_RESOURCE_ITEM_PATH = "path";
        public final static String WEB_RESOURCE_ITEM_ISMODULE = "isModule";
        /**
         * A resource item counts as a module only when its isModule field equals this value.
         */
        public final static String WEB_RESOURCE_ITEM_ISMODULE_VALUE = "Y";

        public final static String IS_CHECK_FILE_MD5 = "isCheckFileMD5";

        /**
         * Holds the same key that AppGlobal.isAnydoorEnabled passes to PAConfig as a literal.
         */
        public final static String IS_ANYDOOR_ENABLED = "IS_ANYDOOR_ENABLED";

        public final static String IS_ONLINE_FOR_H5 = "IS_ONLINE_FOR_H5";

        public final static String URL_MODULE_JSON_INFO_BASE = "url_module_json_info_base";

        public final static String PRODUCTION_EVN = "PRODUCTION";

    }

    public static final class JSApi {
        public static final String ON_BACK = "onBack";
        public static final String ON_CHANGE = "onChange";
        public static final String ON_FORWARD = "onForward";
    }

}
