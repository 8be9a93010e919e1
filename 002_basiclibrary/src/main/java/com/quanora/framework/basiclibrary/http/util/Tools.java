/*
 * String helpers for the http package: an emptiness check that treats null as empty, and reading a
 * whole stream as UTF-8 text, with readStream closing that stream.
 */
package com.quanora.framework.basiclibrary.http.util;

import com.quanora.framework.basiclibrary.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;

public class Tools {

	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 读完输入流，按 UTF-8 转成字符串
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		return new String(FileUtil.readStream(is), "UTF-8");
	}
}
