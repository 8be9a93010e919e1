/*
 * Builds the default upload token from static settings: the policy JSON is encoded, signed with
 * HMAC-SHA1 and joined with the access key. The token is returned in a map with the access address
 * and file-name prefix under the TokenCallback keys.
 */
package com.quanora.framework.basiclibrary.http.upload;

import com.quanora.framework.basiclibrary.http.listener.TokenCallback;

import org.json.JSONObject;

import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 默认的上传凭证（没有 TokenCallback 时使用）：上传策略 {"scope","deadline"} 用 SECRET_KEY 签名，
 * 凭证为 ACCESS_KEY:签名:策略（均为 URL 安全的 Base64）。各项为设置项，使用前赋值。
 */
public class AuthPolicy {
	/**
	 * Both keys must be set before getDefaultToken is called; a null SECRET_KEY makes it throw a
	 * NullPointerException.
	 */
	public static String ACCESS_KEY;
	public static String SECRET_KEY;
	/** 上传的空间名 */
	public static String BUCKET;
	/** 空间的访问地址，如 http://bucket.example.com，文件上传后的地址以它开头 */
	public static String ETC;
	/** 上传文件名的前缀 */
	public static String JID = "";
	/** 凭证有效期（秒） */
	public static long EXPIRES = 3600;

	public static HashMap<String, String> getDefaultToken() throws Exception {
		JSONObject policy = new JSONObject();
		policy.put("scope", BUCKET);
		// The deadline is Unix seconds plus EXPIRES; with the clock at 1,000,000 s and the default
		// 3600, it is 1,003,600.
		policy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRES);
		String encodedPolicy = HttpUploadUtil.urlsafeEncodeString(policy.toString().getBytes("UTF-8"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
		// The signature covers the encoded policy text, not the raw JSON, and is URL-safe Base64
		// itself.
		String sign = HttpUploadUtil.urlsafeEncodeString(mac.doFinal(encodedPolicy.getBytes("UTF-8")));

		HashMap<String, String> token = new HashMap<String, String>();
		token.put(TokenCallback.KEY_TOKEN, ACCESS_KEY + ":" + sign + ":" + encodedPolicy);
		token.put(TokenCallback.KEY_ETC, ETC);
		token.put(TokenCallback.KEY_JID, JID);
		return token;
	}
}
