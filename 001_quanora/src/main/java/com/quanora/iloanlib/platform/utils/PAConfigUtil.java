package com.quanora.iloanlib.platform.utils;

import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;

/**
 * iloanlib's view of the config switches, read the same way the framework reads them
 * (ModuleResourceUpdater, UrlUtils, AppGlobal).
 */
public class PAConfigUtil {

	/**
	 * 是否从服务器更新H5资源（否则从assets安装插件）
	 */
	public static boolean isUpdateResource() {
		return "true".equals(PAConfig.getConfig("isUpdateResource"));
	}

	/**
	 * 是否访问在线H5资源
	 */
	public static boolean isOnlineForH5() {
		return "true".equals(PAConfig.getConfig("IS_ONLINE_FOR_H5"));
	}

	/**
	 * 在线H5资源的根地址
	 */
	public static String getBaseUrl() {
		return AppGlobal.getInstance().getBaseUrl();
	}
}
