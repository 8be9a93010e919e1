/*
 * Stand-in for the RSA key pair of the product's servers (update server and business gateway).
 * The key lives in rsa.properties next to this class; its public half is what kepler_config.xml
 * holds as rsa_modulus / rsa_exponent.
 *
 * Scheme: RSA/ECB/PKCS1Padding, UTF-8 text cut into 117-byte
 * chunks, each chunk one 128-byte block, blocks joined and Base64-encoded (no line breaks).
 */
package com.quanora.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

public final class StubRsa {

	public static final String MODULUS;
	public static final String EXPONENT;
	private static final PublicKey PUBLIC;
	private static final PrivateKey PRIVATE;
	private static final int BLOCK = 128;

	static {
		try (InputStream in = StubRsa.class.getResourceAsStream("rsa.properties")) {
			Properties p = new Properties();
			p.load(in);
			MODULUS = p.getProperty("modulus").trim();
			EXPONENT = p.getProperty("exponent").trim();
			BigInteger n = new BigInteger(MODULUS);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PUBLIC = kf.generatePublic(new RSAPublicKeySpec(n, new BigInteger(EXPONENT)));
			PRIVATE = kf.generatePrivate(new RSAPrivateKeySpec(n, new BigInteger(p.getProperty("privateExponent").trim())));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StubRsa() {
	}

	/** Server to client: encrypt with the private key (the SDK decrypts with the public key). */
	public static String encryptPrivate(String text) {
		return encrypt(PRIVATE, text);
	}

	/** What the SDK's SecurityUtils.RSAEncode makes; used to build requests by hand. */
	public static String encryptPublic(String text) {
		return encrypt(PUBLIC, text);
	}

	/** Client to server: decrypt a field the SDK encrypted with the public key. */
	public static String decryptPrivate(String base64) {
		return decrypt(PRIVATE, base64);
	}

	/** Decrypt what this server encrypted with its private key (e.g. a requestMsg coming back). */
	public static String decryptPublic(String base64) {
		return decrypt(PUBLIC, base64);
	}

	private static String encrypt(Key key, String text) {
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += BLOCK - 11) {
				out.write(c.doFinal(data, i, Math.min(BLOCK - 11, data.length - i)));
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decrypt(Key key, String base64) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(base64);
			if (data.length == 0 || data.length % BLOCK != 0) {
				throw new IllegalArgumentException("not a whole number of RSA blocks");
			}
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += BLOCK) {
				out.write(c.doFinal(data, i, BLOCK));
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("RSA decryption failed", e);
		}
	}
}
