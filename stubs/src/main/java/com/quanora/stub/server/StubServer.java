/*
 * Stand-in server for the servers the SDK talks to and that cannot be had here: the module update
 * server, the business gateway (login, OTP, wallet, uploads of app info), the DC data collector,
 * the wallet's OAuth server and the chunked file-upload server. Loopback only, port 18080.
 * Every answer is computed from the request and the server's own state (users, codes, tokens,
 * blocks, module folders under stubs/modules). API and formats: the README's stand-ins section and
 * the handlers in Gateway, Upload and this class.
 *
 * Run: java -cp stubs/<target>/classes com.quanora.stub.server.StubServer
 *      ... StubServer rsa <text>      prints <text> encrypted as the SDK's SecurityUtils.RSAEncode does
 *      ... StubServer decrypt <b64>   decrypts what the server encrypted with its private key
 */
package com.quanora.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves every route from one loopback HttpServer on port 18080. handle builds a Req, then sends
 * it by path prefix to introspection, the update server, Upload, Gateway, online H5 files or the
 * test helpers, and any exception becomes a 500 carrying its text. Module answers are built on
 * each request by ModulePacker from the module folders, with RSA fields from StubRsa. The port
 * also serves as shared state: ensureStarted reuses a server that another JVM has already bound.
 * lastOtp and lastRequest read Gateway's records over HTTP through /stub/, so they answer from
 * whichever process holds the port.
 */
public final class StubServer {

	public static final int PORT = 18080;
	public static final String BASE = "http://localhost:" + PORT;

	private static HttpServer sServer;
	private static ExecutorService sExecutor;
	private static boolean sVerbose;

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("rsa")) {
			System.out.println(StubRsa.encryptPublic(args[1]));
			return;
		}
		if (args.length == 2 && args[0].equals("decrypt")) {
			System.out.println(StubRsa.decryptPublic(args[1]));
			return;
		}
		sVerbose = true;
		start();
		System.out.println("stand-in server on " + BASE + " (modules " + ModulePacker.modulesRoot() + ")");
		Thread.currentThread().join();
	}

	/** Starts the server here if the port is free; otherwise another run's stand-in must answer. */
	public static synchronized void ensureStarted() {
		if (sServer != null) {
			return;
		}
		try {
			start();
		} catch (BindException e) {
			if (!"pong".equals(ask("/stub/ping"))) {
				throw new IllegalStateException("port " + PORT + " is taken by something else");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
		sExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(sExecutor);
		server.createContext("/", StubServer::handle);
		server.start();
		sServer = server;
	}

	/** Stops the server if this JVM started it. */
	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sExecutor.shutdownNow();
			sServer = null;
		}
	}

	/** Last SMS code issued for a (plain) mobile, or null; asks whichever JVM holds the port. */
	public static String lastOtp(String mobile) {
		String code = ask("/stub/otp?mobile=" + URLEncoder.encode(mobile, StandardCharsets.UTF_8));
		return code.isEmpty() ? null : code;
	}

	/** Parameters of the last request to an endpoint (e.g. "uploadAppInfo.do"), RSA fields decrypted. */
	public static Map<String, String> lastRequest(String endpoint) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(ask("/stub/last?name=" + URLEncoder.encode(endpoint, StandardCharsets.UTF_8))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String> m = new HashMap<>();
		p.stringPropertyNames().forEach(k -> m.put(k, p.getProperty(k)));
		return m;
	}

	/** Where an upload to bucket/fileName is assembled (shared by every JVM on this machine). */
	public static File uploadedFile(String bucket, String fileName) {
		return Upload.file(bucket, fileName);
	}

	/** Server-side encryption (private key), e.g. to make a manifest in a test. */
	public static String rsaEncrypt(String text) {
		return StubRsa.encryptPrivate(text);
	}

	private static String ask(String path) {
		try (InputStream in = new URL(BASE + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---------------------------------------------------------------- dispatch

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			if (sVerbose) {
				System.out.println("[stub] " + r.method + " " + ex.getRequestURI());
			}
			String p = r.path;
			if (p.startsWith("/stub/")) {
				introspect(r);
			} else if (p.startsWith("/update/")) {
				update(r);
			} else if (p.startsWith("/upload/")) {
				Upload.handle(r);
			} else if (p.startsWith("/oauth/")) {
				Gateway.oauth(r);
			} else if (p.endsWith(".do")) {
				Gateway.handle(r);
			} else if (p.startsWith("/h5/")) {
				h5(r);
			} else if (p.startsWith("/test/")) {
				test(r);
			} else {
				r.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			try {
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	private static void introspect(Req r) throws IOException {
		switch (r.path) {
			case "/stub/ping":
				r.text(200, "pong");
				break;
			case "/stub/otp":
				r.text(200, Gateway.lastOtp(r.param("mobile")));
				break;
			case "/stub/last":
				Properties p = new Properties();
				Map<String, String> m = Gateway.lastRequest(r.param("name"));
				if (m != null) {
					p.putAll(m);
				}
				java.io.StringWriter w = new java.io.StringWriter();
				p.store(w, null);
				r.text(200, w.toString());
				break;
			default:
				r.text(404, "not found");
		}
	}

	// ---------------------------------------------------------------- update server

	/**
	 * /update/<env>/<ver>/depends_<mid>.json, /update/<env>/<ver>[/kepler64]/<mid>.json,
	 * /update/<env>/zip/<mid>/<version>.zip
	 */
	private static void update(Req r) throws IOException {
		String[] s = r.path.substring("/update/".length()).split("/");
		File modules = ModulePacker.modulesRoot();
		if (s.length == 4 && s[1].equals("zip") && s[3].endsWith(".zip")) {
			File dir = new File(new File(modules, s[2]), s[3].substring(0, s[3].length() - 4));
			if (s[2].startsWith(".") || !ModulePacker.versions(dir.getParentFile()).contains(dir.getName())) {
				r.text(404, "no such module version");
				return;
			}
			r.sendRange("application/zip", ModulePacker.pack(dir));
			return;
		}
		boolean shape = s.length == 3 || (s.length == 4 && s[2].equals("kepler64"));
		String file = s[s.length - 1];
		if (!shape || !file.endsWith(".json")) {
			r.text(404, "not found");
			return;
		}
		String env = s[0];
		boolean depends = file.startsWith("depends_");
		String mid = file.substring(depends ? 8 : 0, file.length() - 5);
		File moduleDir = new File(modules, mid);
		List<String> versions = ModulePacker.versions(moduleDir);
		if (mid.isEmpty() || mid.startsWith(".") || versions.isEmpty()) {
			r.text(404, "unknown module " + mid);
			return;
		}
		Map<String, Object> out = new LinkedHashMap<>();
		if (depends) {
			List<Object> list = new java.util.ArrayList<>();
			File dep = new File(moduleDir, "depends.txt");
			if (dep.isFile()) {
				for (String line : java.nio.file.Files.readAllLines(dep.toPath())) {
					String[] f = line.trim().split("\\s+");
					if (f.length == 2) {
						list.add(map("mid", f[0], "minVersion", f[1]));
					}
				}
			}
			out.put("depends", list);
		} else {
			String latest = versions.get(versions.size() - 1);
			byte[] zip = ModulePacker.pack(new File(moduleDir, latest));
			Map<String, Object> entry = map("updateUrl", "http://" + r.host() + "/update/" + env + "/zip/" + mid + "/" + latest + ".zip",
					"modulesName", mid, "md5", StubRsa.encryptPrivate(ModulePacker.md5(zip)), "lastVersion", latest);
			Map<String, Object> data = map("0000", entry);
			for (String v : versions.subList(0, versions.size() - 1)) {
				data.put(v, entry);
			}
			out = map("flag", "1", "env", "prd".equalsIgnoreCase(env) ? "PRODUCTION" : env.toUpperCase(),
					"isForce", new File(moduleDir, "force").exists() ? "Y" : "N", "mid", mid, "appVersion", s[1], "data", data);
		}
		r.json(200, out);
	}

	// ---------------------------------------------------------------- helpers for client tests

	/** /test/echo, /test/delay/<ms>, /test/status/<code>, /test/blob/<name>?size=N[&stall=K], /test/image/<w>x<h>.png */
	private static void test(Req r) throws Exception {
		String[] s = r.path.split("/");
		String what = s[2];
		String arg = s.length > 3 ? s[3] : "";
		switch (what) {
			case "delay":
				Thread.sleep(Long.parseLong(arg));
				echo(r, 200);
				break;
			case "echo":
				echo(r, 200);
				break;
			case "status":
				echo(r, Integer.parseInt(arg));
				break;
			case "blob":
				byte[] b = blobBytes(arg, Integer.parseInt(r.query.get("size")));
				int stall = Integer.parseInt(r.query.getOrDefault("stall", "-1"));
				if (stall < 0 || r.header("Range") != null) {
					r.sendRange("application/octet-stream", b);
					break;
				}
				// a cut: part of the body, then silence until the client's read timeout fires
				r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
				r.ex.sendResponseHeaders(200, b.length);
				r.ex.getResponseBody().write(b, 0, stall);
				r.ex.getResponseBody().flush();
				Thread.sleep(5000);
				break;
			case "image":
				String[] wh = arg.replace(".png", "").split("x");
				BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						img.setRGB(x, y, (x * 255 / img.getWidth()) << 16 | (y * 255 / img.getHeight()) << 8 | 0x80);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				r.sendRange("image/png", png.toByteArray());
				break;
			default:
				r.text(404, "not found");
		}
	}

	/** The request itself, as JSON (default), XML (?format=xml) or text (?format=text). */
	private static void echo(Req r, int status) throws IOException {
		String format = r.query.getOrDefault("format", "json");
		Map<String, Object> m = map("method", r.method, "path", r.path, "params", r.params,
				"contentType", r.header("Content-Type"), "body", new String(r.body, StandardCharsets.UTF_8));
		if (format.equals("xml")) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
			x.append("<method>").append(r.method).append("</method><path>").append(xml(r.path)).append("</path>");
			for (Map.Entry<String, String> e : r.params.entrySet()) {
				if (e.getKey().matches("[A-Za-z_][\\w.-]*")) {
					x.append('<').append(e.getKey()).append('>').append(xml(e.getValue())).append("</").append(e.getKey()).append('>');
				}
			}
			r.send(status, "text/xml; charset=UTF-8", x.append("</response>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (format.equals("text")) {
			r.text(status, r.method + " " + r.path + " " + m.get("body"));
		} else {
			r.json(status, m);
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Content of /test/blob/<name>?size=N: byte i = (i * 31 + name.hashCode()) & 0xff. */
	public static byte[] blobBytes(String name, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 31 + name.hashCode());
		}
		return b;
	}

	/** /h5/<env>/<mid>/<path>: a file of the module's newest version (online H5). */
	private static void h5(Req r) throws IOException {
		String[] s = r.path.split("/", 5);
		List<String> versions = s.length < 5 ? List.of() : ModulePacker.versions(new File(ModulePacker.modulesRoot(), s[3]));
		File f = versions.isEmpty() ? null : new File(ModulePacker.modulesRoot(), s[3] + "/" + versions.get(versions.size() - 1) + "/" + s[4]);
		if (f == null || s[3].startsWith(".") || s[4].contains("..") || !f.isFile()) {
			r.text(404, "not found");
			return;
		}
		String n = f.getName();
		r.send(200, n.endsWith(".html") ? "text/html; charset=UTF-8" : n.endsWith(".js") ? "application/javascript" : n.endsWith(".css") ? "text/css"
				: "application/octet-stream", java.nio.file.Files.readAllBytes(f.toPath()));
	}

	// ---------------------------------------------------------------- JSON out

	/** An ordered map from key, value, key, value, ... */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	public static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(first ? "" : ",");
				first = false;
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object e : (Collection<?>) o) {
				sb.append(first ? "" : ",");
				first = false;
				json(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	// ---------------------------------------------------------------- request / response

	/** One request: path with doubled slashes collapsed, query + form parameters, body. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, String> query;
		final Map<String, String> params;
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			// the request target as sent: a leading "//" must not be taken for an authority
			String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
			int q = target.indexOf('?');
			path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
			query = form(q < 0 ? null : target.substring(q + 1));
			body = ex.getRequestBody().readAllBytes();
			params = new LinkedHashMap<>(query);
			String b = new String(body, StandardCharsets.UTF_8).trim();
			String type = String.valueOf(header("Content-Type"));
			if (type.contains("x-www-form-urlencoded")
					|| (!type.contains("octet-stream") && b.contains("=") && !b.startsWith("{") && !b.startsWith("<"))) {
				params.putAll(form(b));
			}
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String param(String name) {
			return params.get(name);
		}

		String host() {
			String h = header("Host");
			return h == null ? "localhost:" + PORT : h;
		}

		void text(int status, String s) throws IOException {
			send(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		void json(int status, Object o) throws IOException {
			send(status, "application/json; charset=UTF-8", StubServer.json(o).getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] data) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			if (method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
				ex.sendResponseHeaders(status, -1);
				return;
			}
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}

		/** Whole content, or 206 for "Range: bytes=a-b" / "a-" / "-n", 416 past the end. */
		void sendRange(String type, byte[] data) throws IOException {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			String range = header("Range");
			// A Range with several parts (a comma) or a unit other than bytes gets the whole body
			// with 200, not a multipart/byteranges 206. HTTP lets a server ignore Range, so
			// clients of this server must accept a full 200 reply even when they asked for a part.
			if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
				send(200, type, data);
				return;
			}
			String[] ab = range.substring(6).trim().split("-", -1);
			long from;
			long to = data.length - 1;
			if (ab[0].isEmpty()) {
				from = Math.max(0, data.length - Long.parseLong(ab[1]));
			} else {
				from = Long.parseLong(ab[0]);
				if (!ab[1].isEmpty()) {
					to = Math.min(to, Long.parseLong(ab[1]));
				}
			}
			if (from >= data.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			byte[] part = java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1);
			send(206, type, part);
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				m.put(k, v);
			}
		}
		return m;
	}
}
