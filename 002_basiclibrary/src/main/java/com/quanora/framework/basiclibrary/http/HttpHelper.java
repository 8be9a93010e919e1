/*
 * Two string checks on URLs: whether a URL starts with an http or https scheme, and how to take
 * its scheme plus host and port.
 */
package com.quanora.framework.basiclibrary.http;

/**
 * URL 辅助方法
 */
public class HttpHelper {

	/**
	 * 是否为带协议的完整地址（http:// 或 https://）
	 */
	public static boolean hasProtocol(String url) {
		if (url == null) {
			return false;
		}
		// Trimming and lower-casing make a scheme with leading spaces or capitals still count.
		String lower = url.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * 取地址的 scheme://host[:port] 部分，例如 http://a.b:8080/c/d 得到 http://a.b:8080；
	 * 没有协议时返回 null
	 */
	public static String getHostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		int begin = url.indexOf("://");
		if (begin < 0) {
			return null;
		}
		int end = url.length();
		// The result ends at the first slash, question mark or hash after "://", so a query or a
		// fragment right after the host also ends it; with none of them, the whole URL is
		// returned.
		for (char c : new char[]{'/', '?', '#'}) {
			int index = url.indexOf(c, begin + 3);
			if (index >= 0 && index < end) {
				end = index;
			}
		}
		return url.substring(0, end);
	}
}
