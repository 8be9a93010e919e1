/*
 * Encrypts SQL parameters and decrypts column text through DES.getInstance(). The DAOs in this
 * package encrypt values before binding them and decrypt values after reading them.
 */
package com.quanora.framework.pahybrid.db;

import com.quanora.framework.pahybrid.utils.DES;

public class DbParamsConverter {

	/**
	 * 加密sql语句的参数
	 * @param params 需要加密的参数
	 * @return 加密后的参数，params为null时返回null
	 */
	public static String[] enCryptParam(String[] params) {
		// A null array gives null, not an empty array. Each element is encrypted into a new array
		// at the same index, so placeholder positions still line up.
		if (params == null) {
			return null;
		}
		String[] result = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			result[i] = DES.getInstance().encrypt(params[i]);
		}

		return result;
	}

	/**
	 * 加密sql语句的一个参数
	 * @param param 需要加密的参数
	 * @return 加密后的参数，param为null时返回空字符串
	 */
	public static String enCryptParam(Object param) {
		// Null maps to the empty string without being encrypted. Other values become text by
		// string concatenation, so 5 is encrypted as "5".
		String result = "";
		if (param == null) {
			return result;
		}
		result = DES.getInstance().encrypt(param + "");
		return result;
	}

	/**
	 * 解密sql语句的加密数据
	 * @param param 需要解密的数据
	 * @return 解密后的数据，param为null时返回空字符串
	 */
	public static String deCryptParam(String param) {
		String result = "";
		if (param == null) {
			return result;
		}
		result = DES.getInstance().decrypt(param);
		return result;
	}

}
