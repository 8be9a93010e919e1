package com.quanora.iloanlib.platform.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.RSA;
import com.quanora.framework.pahybrid.PAConfig;

import java.io.ByteArrayOutputStream;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * RSA encryption of the fields sent to the server, with the public key of the config
 * (rsa_modulus, rsa_exponent). RSA/ECB/PKCS1Padding over the UTF-8 text in blocks of
 * (key bytes - 11), the encrypted blocks joined and Base64-encoded; the server decrypts with its
 * private key.
 */
public class SecurityUtils {

	private static final String TAG = "SecurityUtils";

	/**
	 * 加密一个字段; null or empty gives "", and so does a failure (it is logged).
	 */
	public static String RSAEncode(String data) {
		try {
			return RSAEncodeSection(data);
		} catch (Exception e) {
			PALog.e(TAG, "RSAEncode failed: " + e);
			return "";
		}
	}

	/**
	 * 分段加密 (long text such as JSON); null or empty gives "".
	 */
	public static String RSAEncodeSection(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		RSAPublicKey key = RSA.getPublicKey(PAConfig.getConfig("rsa_modulus"), PAConfig.getConfig("rsa_exponent"));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		int block = (key.getModulus().bitLength() + 7) / 8 - 11;
		byte[] plain = data.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < plain.length; offset += block) {
			out.write(cipher.doFinal(plain, offset, Math.min(block, plain.length - offset)));
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
