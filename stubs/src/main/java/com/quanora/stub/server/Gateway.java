/*
 * Stand-in for the product's business gateway (register/login, SMS OTP, wallet binding, app-info
 * upload), its DC data collector and the wallet's OAuth server. Replies {flag, msg, data}; flag "1"
 * is success, "2" refused input, "3" not registered, "7" wrong password, "15" device changed.
 * State: users by mobile, session tokens, OTP codes, OAuth codes and access tokens.
 */
package com.quanora.stub.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import static com.quanora.stub.server.StubServer.map;

final class Gateway {

	/** The wallet merchant the config names (paOneMerchantId / paOneKey). */
	static final String MERCHANT_ID = "quanora-merchant";
	static final String MERCHANT_KEY = "quanora-key";
	private static final long OTP_TTL = 5 * 60 * 1000L;

	static final class User {
		String mobile, custName, id, machineId, password, channel = "", city = "", custId, accountId, paPayToken = "";
		boolean fresh = true;
	}

	private static final String[] ENDPOINTS = {"/common/sdkRegister.do", "/common/getSMSOtp.do",
		"/V2/login/changeMachineIdByOtpValidate.do", "/V2/login/umLogin.do", "/V2/business/encryptionRequestMsg.do",
		"/V2/pay/savePayToken.do", "/pay/queryPaPayKey.do", "/common/uploadAppInfo.do", "/connectPa/appDataTransfer.do"};
	private static final Map<String, User> USERS = new ConcurrentHashMap<>();
	private static final Map<String, User> SESSIONS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> OTPS = new ConcurrentHashMap<>(); // mobile -> {code, time}
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>(); // code -> {client, requestMsg}
	private static final Map<String, String> ACCESS = new ConcurrentHashMap<>(); // access token -> code
	private static final Map<String, Map<String, String>> LAST = new ConcurrentHashMap<>();

	static {
		// Accounts with a password for umLogin: mobile=password,name,idNumber
		try (InputStream in = Gateway.class.getResourceAsStream("users.properties")) {
			Properties p = new Properties();
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			for (String mobile : p.stringPropertyNames()) {
				String[] f = p.getProperty(mobile).split(",");
				User u = newUser(mobile, f[1], f[2], "");
				u.password = f[0];
				USERS.put(mobile, u);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Gateway() {
	}

	static String lastOtp(String mobile) {
		String[] c = mobile == null ? null : OTPS.get(mobile);
		return c == null ? "" : c[0];
	}

	static Map<String, String> lastRequest(String endpoint) {
		return LAST.get(endpoint);
	}

	/** A refused or failed request: thrown inside a handler, answered as {flag, msg, data:{}}. */
	private static final class Refused extends Exception {
		final String flag;

		Refused(String flag, String msg) {
			super(msg);
			this.flag = flag;
		}
	}

	static void handle(StubServer.Req r) throws Exception {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		Map<String, String> p = new LinkedHashMap<>(r.params);
		LAST.put(name, p);
		Object data;
		String msg;
		try {
			String ep = "";
			for (String e : ENDPOINTS) {
				ep = r.path.endsWith(e) ? e : ep;
			}
			switch (ep) {
				case "/common/sdkRegister.do": {
					User u = register(p);
					if (!u.machineId.equals(p.get("machineId"))) {
						reply(r, "15", "设备已更换，请进行短信验证", masked(u));
						return;
					}
					msg = u.fresh ? "注册成功" : "登录成功";
					data = login(u, p.get("curVer"));
					break;
				}
				case "/common/getSMSOtp.do": {
					User u = known(rsa(p, "mobile"));
					String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
					OTPS.put(u.mobile, new String[] {code, String.valueOf(System.currentTimeMillis())});
					System.out.println("[stub] SMS OTP for " + u.mobile + ": " + code);
					data = masked(u);
					msg = "验证码已发送";
					break;
				}
				case "/V2/login/changeMachineIdByOtpValidate.do": {
					User u = known(rsa(p, "mobile"));
					String otp = p.getOrDefault("otp", "").trim();
					String machineId = p.getOrDefault("machineId", "").trim();
					String[] issued = OTPS.get(u.mobile);
					if (otp.isEmpty()) {
						throw new Refused("2", "请输入短信验证码");
					} else if (issued == null) {
						throw new Refused("2", "请先获取短信验证码");
					} else if (System.currentTimeMillis() - Long.parseLong(issued[1]) > OTP_TTL) {
						OTPS.remove(u.mobile);
						throw new Refused("2", "短信验证码已过期，请重新获取");
					} else if (!issued[0].equals(otp)) {
						throw new Refused("2", "短信验证码错误");
					} else if (machineId.isEmpty()) {
						throw new Refused("2", "设备号不能为空");
					}
					OTPS.remove(u.mobile);
					u.machineId = machineId;
					u.channel = p.getOrDefault("channelName", u.channel);
					data = login(u, p.get("curVer"));
					msg = "设备更换成功";
					break;
				}
				case "/V2/login/umLogin.do": {
					String mobile = rsa(p, "mobile");
					String key = rsa(p, "key");
					if (!mobile.matches("1\\d{10}")) {
						throw new Refused("2", "手机号格式不正确");
					}
					User u = USERS.get(mobile);
					if (u == null) {
						throw new Refused("3", "尚未注册，请先注册");
					} else if (u.password == null || !u.password.equals(key)) {
						throw new Refused("7", "手机号或密码错误");
					}
					String machine = p.getOrDefault("machineSN", "");
					if (u.machineId.isEmpty()) {
						u.machineId = machine;
					} else if (!u.machineId.equals(machine)) {
						throw new Refused("15", "设备已更换，请先进行短信验证");
					}
					data = login(u, p.get("curVer"));
					msg = "登录成功";
					break;
				}
				case "/V2/business/encryptionRequestMsg.do": {
					User u = session(p);
					String mobile = rsa(p, "mobile");
					if (!mobile.equals(u.mobile)) {
						throw new Refused("2", "手机号与登录用户不一致");
					}
					data = map("requestMsg", StubRsa.encryptPrivate(StubServer.json(map("mobile", mobile,
							"name", rsa(p, "name"), "idNumber", rsa(p, "idNumber"), "scope", p.getOrDefault("scope", ""),
							"accountId", u.accountId))));
					msg = "成功";
					break;
				}
				case "/V2/pay/savePayToken.do": {
					User u = session(p);
					String who = p.containsKey("custId") ? p.get("custId") : p.get("accountId");
					if (!u.custId.equals(who) && !u.accountId.equals(who)) {
						throw new Refused("2", "用户信息不一致");
					}
					String token = rsa(p, "paPayToken");
					String code = ACCESS.get(token);
					if (code == null || !code.equals(p.get("code"))) {
						throw new Refused("2", "钱包授权无效，请重新绑定");
					}
					u.paPayToken = token;
					data = map();
					msg = "绑定成功";
					break;
				}
				case "/pay/queryPaPayKey.do": {
					session(p);
					data = map("merchantId", MERCHANT_ID, "key", MERCHANT_KEY);
					msg = "成功";
					break;
				}
				case "/common/uploadAppInfo.do": {
					User u = session(p);
					if (!u.accountId.equals(p.get("accountId"))) {
						throw new Refused("2", "用户信息不一致");
					}
					String mobile = rsa(p, "mobile");
					String names = rsa(p, "maliceAppName");
					String number = rsa(p, "maliceAppNumber");
					if (!ModulePacker.md5((names + number).getBytes(StandardCharsets.UTF_8)).equals(p.get("paramHashCode"))) {
						throw new Refused("2", "参数校验失败");
					}
					data = map("mobile", mobile, "maliceAppNumber", number, "maliceAppName", names);
					msg = "上传成功";
					break;
				}
				case "/connectPa/appDataTransfer.do": {
					User u = session(p);
					if (!u.accountId.equals(p.get("accountId"))) {
						throw new Refused("2", "用户信息不一致");
					}
					byte[] datas;
					try {
						datas = Base64.getMimeDecoder().decode(p.getOrDefault("datas", "").replace(' ', '+'));
					} catch (IllegalArgumentException e) {
						throw new Refused("2", "数据格式错误");
					}
					if (datas.length == 0) {
						throw new Refused("2", "数据为空");
					}
					p.put("datas.decoded", new String(datas, StandardCharsets.UTF_8));
					data = map("length", String.valueOf(datas.length));
					msg = "数据接收成功";
					break;
				}
				default:
					r.text(404, "unknown endpoint " + r.path);
					return;
			}
		} catch (Refused e) {
			reply(r, e.flag, e.getMessage(), map());
			return;
		}
		reply(r, "1", msg, data);
	}

	private static void reply(StubServer.Req r, String flag, String msg, Object data) throws java.io.IOException {
		r.json(200, map("flag", flag, "msg", msg, "data", data));
	}

	/** sdkRegister: checks the fields, finds or creates the user for the mobile. */
	private static User register(Map<String, String> p) throws Refused {
		String mobile = rsa(p, "mobile");
		String name = rsa(p, "custName").trim();
		String id = rsa(p, "id").trim().toUpperCase();
		String machineId = p.getOrDefault("machineId", "").trim();
		if (!mobile.matches("1\\d{10}")) {
			throw new Refused("2", "手机号格式不正确");
		} else if (name.isEmpty()) {
			throw new Refused("2", "姓名不能为空");
		} else if (!id.matches("\\d{17}[\\dX]")) {
			throw new Refused("2", "身份证号格式不正确");
		} else if (machineId.isEmpty()) {
			throw new Refused("2", "设备号不能为空");
		}
		if (p.containsKey("kaipuleVer")) {
			String[] ver = rsa(p, "kaipuleVer").split("\\|");
			if (!ver[0].equals(p.get("timestamp"))) {
				throw new Refused("2", "请求校验失败");
			}
		}
		User u = USERS.get(mobile);
		if (u == null) {
			u = newUser(mobile, name, id, machineId);
			USERS.put(mobile, u);
		} else if (!u.id.equals(id) || !u.custName.equals(name)) {
			throw new Refused("2", "手机号与身份信息不一致");
		} else if (u.machineId.isEmpty()) {
			u.machineId = machineId;
		}
		u.channel = p.getOrDefault("channelName", "");
		u.city = p.getOrDefault("city", "");
		return u;
	}

	private static User newUser(String mobile, String name, String id, String machineId) {
		User u = new User();
		u.mobile = mobile;
		u.custName = name;
		u.id = id;
		u.machineId = machineId;
		String n = String.valueOf(Math.abs((long) mobile.hashCode()));
		u.custId = "C" + n;
		u.accountId = "A" + n;
		return u;
	}

	/** A new session token and the user as the SDK's UserDTO reads it. */
	private static Map<String, Object> login(User u, String curVer) {
		String token = UUID.randomUUID().toString().replace("-", "");
		SESSIONS.put(token, u);
		Map<String, Object> d = map("custName", u.custName, "account", masked(u).get("mobile"), "msgCnt", "0",
				"token", token, "custId", u.custId, "mobile", u.mobile, "city", u.city, "cityName", u.city,
				"sysDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "ad", "",
				"paPayToken", u.paPayToken, "platform", "A", "accountId", u.accountId, "mark", "", "id", u.id,
				"pointsSwitch", "N", "isOrangebankCust", "N", "invitationCode", "", "isNew", u.fresh ? "Y" : "N",
				"machineId", u.machineId, "version", curVer == null ? "" : curVer, "machineSN", u.machineId,
				"channel_code", u.channel);
		u.fresh = false;
		return d;
	}

	private static Map<String, Object> masked(User u) {
		return map("mobile", u.mobile.substring(0, 3) + "****" + u.mobile.substring(7));
	}

	private static User known(String mobile) throws Refused {
		User u = USERS.get(mobile);
		if (u == null) {
			throw new Refused("2", mobile.matches("1\\d{10}") ? "该手机号尚未注册" : "手机号格式不正确");
		}
		return u;
	}

	private static User session(Map<String, String> p) throws Refused {
		User u = SESSIONS.get(p.getOrDefault("token", ""));
		if (u == null) {
			throw new Refused("2", "登录已失效，请重新登录");
		}
		return u;
	}

	/** An RSA-encrypted field, decrypted (kept decrypted in the recorded request). */
	private static String rsa(Map<String, String> p, String name) throws Refused {
		String v = p.get(name);
		if (v == null || v.isEmpty()) {
			throw new Refused("2", "参数" + name + "不能为空");
		}
		try {
			String plain = StubRsa.decryptPrivate(v.replace(' ', '+'));
			p.put(name, plain);
			return plain;
		} catch (IllegalArgumentException e) {
			throw new Refused("2", "参数" + name + "解密失败");
		}
	}

	// ---------------------------------------------------------------- wallet OAuth

	/** /oauth/authorize (bind page), /oauth/token (token by code), /oauth/refresh (token by token). */
	static void oauth(StubServer.Req r) throws Exception {
		Map<String, String> p = r.params;
		LAST.put(r.path.substring(1), new LinkedHashMap<>(p));
		switch (r.path) {
			case "/oauth/authorize": {
				String redirect = p.get("redirect_uri");
				if (redirect == null || redirect.isEmpty()) {
					r.send(400, "text/html; charset=UTF-8", "<html><body>redirect_uri missing</body></html>".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String error = null;
				if (!"code".equals(p.get("response_type"))) {
					error = "unsupported_response_type";
				} else if (!MERCHANT_ID.equals(p.get("client_id"))) {
					error = "invalid_client";
				} else if (p.containsKey("requestMsg")) {
					try {
						StubRsa.decryptPublic(p.get("requestMsg").replace(' ', '+'));
					} catch (IllegalArgumentException e) {
						error = "invalid_request";
					}
				}
				String target;
				if (error != null) {
					target = redirect + "/?error=" + error;
				} else {
					String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
					CODES.put(code, new String[] {p.get("client_id"), p.getOrDefault("requestMsg", "")});
					target = redirect + "/?code=" + code;
				}
				r.ex.getResponseHeaders().set("Location", target);
				r.send(302, "text/html; charset=UTF-8", ("<html><body><a href=\"" + target + "\">" + target + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "/oauth/token":
			case "/oauth/refresh": {
				String auth = r.header("Authorization");
				String client = p.getOrDefault("client_id", auth == null ? "" : auth.split(" ")[0]);
				String secret = p.getOrDefault("client_secret", auth == null || !auth.contains(" ") ? "" : auth.split(" ", 2)[1]);
				if (!MERCHANT_ID.equals(client) || !MERCHANT_KEY.equals(secret)) {
					oauthError(r, 401, "invalid_client", "商户校验失败");
					return;
				}
				String code;
				if (r.path.equals("/oauth/token")) {
					code = p.getOrDefault("code", "");
					String[] c = CODES.remove(code);
					if (c == null || !c[0].equals(client)) {
						oauthError(r, 400, "invalid_grant", "授权码无效或已使用");
						return;
					}
				} else {
					code = ACCESS.remove(p.getOrDefault("access_token", ""));
					if (code == null) {
						oauthError(r, 400, "invalid_token", "令牌无效或已过期");
						return;
					}
				}
				String token = "AT" + UUID.randomUUID().toString().replace("-", "");
				ACCESS.put(token, code);
				r.json(200, map("access_token", token, "token_type", "Bearer", "expires_in", 7200));
				return;
			}
			default:
				r.text(404, "not found");
		}
	}

	private static void oauthError(StubServer.Req r, int status, String error, String description) throws java.io.IOException {
		r.json(status, map("error", error, "error_description", description));
	}
}
