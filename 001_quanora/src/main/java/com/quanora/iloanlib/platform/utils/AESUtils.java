package com.quanora.iloanlib.platform.utils;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values the SDK keeps in its preferences (e.g. FindMalicAppInfoWork's count and names):
 * AES/ECB/PKCS5Padding with the SDK's fixed key, Base64 text.
 */
public class AESUtils {

	private static final byte[] KEY = "iLoanLibKepler16".getBytes();

	/**
	 * @return Base64 cipher text; "" for null/empty input or on failure
	 */
	public static String encrypt(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the plain text; "" for null/empty input or text that is not a value of encrypt
	 *         (callers then use their default)
	 */
	public static String decrypt(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
