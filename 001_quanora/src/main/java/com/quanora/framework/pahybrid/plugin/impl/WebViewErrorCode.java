package com.quanora.framework.pahybrid.plugin.impl;

public class WebViewErrorCode {
	/**
	 * 未知错误
	 */
	public static final String UNKNOWN = "001";
	/**
	 * 无网络连接
	 */
	public static final String NO_NETWORK_CONNECTION = "002";
	/**
	 * 网络超时
	 */
	public static final String NETWORK_TIMEOUT = "003";
	/**
	 * 服务端异常
	 */
	public static final String SERVER_ABNORMAL = "004";


	/**
	 * 根据 HttpResponse 的 状态 去 设置 JS 错误状态码
	 * @param responseState
	 * @return
	 */
	public static String getWebViewCode ( int responseState ) {
		String resultCode = null;
		switch ( responseState ) {
			case 101://网络连接错误
				resultCode = NO_NETWORK_CONNECTION;
				break;
			case 102://连接超时
				resultCode = NETWORK_TIMEOUT;
				break;
			case 1://服务端返回错误
				resultCode = SERVER_ABNORMAL;
				break;
			default:
				resultCode = UNKNOWN;
				break;
		}
		return resultCode;
	}
}
