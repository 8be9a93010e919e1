/*
 * Builds an RSA public key from decimal modulus and exponent strings and uses it to decrypt Base64
 * text block by block. The decrypted blocks are concatenated before being read as UTF-8, so a
 * multi-byte character split across blocks is rejoined correctly.
 */
package com.quanora.framework.basiclibrary.utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥解密（服务器用私钥加密的内容）。密文：Base64 编码的若干个密钥长度的块（RSA/ECB/PKCS1Padding），
 * 逐块解密后拼接，按 UTF-8 转成字符串
 */
public class RSA {

	/**
	 * 由十进制的模和指数生成公钥
	 */
	public static RSAPublicKey getPublicKey(String modulus, String exponent) throws Exception {
		// BigInteger parses base 10 here, so key text in hex or Base64 throws
		// NumberFormatException.
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent));
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	/**
	 * 公钥分段解密
	 */
	public static String decryptByPublicKey(String data, RSAPublicKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		// For a 2048-bit modulus, (2048 + 7) / 8 gives 256-byte blocks, so 512 decoded bytes are
		// decrypted as two blocks. The +7 rounds up a bit length that is not a multiple of 8.
		int blockSize = (publicKey.getModulus().bitLength() + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < bytes.length; offset += blockSize) {
			out.write(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
