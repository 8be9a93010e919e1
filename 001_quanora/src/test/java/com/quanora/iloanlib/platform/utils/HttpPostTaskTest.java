/*
 * Runs HttpPostTask and HttpPostTaskAddHeader under Robolectric against a stub server and a local
 * HttpServer started inside the test. What each task sends back is collected by a main-looper
 * Handler, keyed by the message's what. The stub server is started once before the tests and
 * stopped after them. Replies arrive as main-looper messages, which Robolectric delivers only when
 * the looper is idled, so waitUntil idles it until the expected replies are in. The tests check
 * the echoed form, the texts given for a server error and an unreachable host, and that a reply
 * with no charset is read as UTF-8.
 */
package com.quanora.iloanlib.platform.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.stub.server.StubServer;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the screens' requests rest on: the shared HttpClient, the form the tasks post and the
 * texts a failure turns into.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPostTaskTest {

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void repliesAndFailuresReachTheHandler() throws Exception {
		FreshApp.init();
		final Map<Integer, String> replies = new HashMap<Integer, String>();
		// The third constructor argument comes back as msg.what, so each request's reply lands
		// under its own key; reusing a number would overwrite an earlier reply.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.put(msg.what, (String) msg.obj);
			}
		};
		new HttpPostTask(StubServer.BASE + "/test/echo", handler, 1).execute(form("name", "张三"));
		new HttpPostTask(StubServer.BASE + "/test/status/500", handler, 2).execute(form("a", "b"));
		// Port 1 on localhost is expected to refuse the connection, which yields the network text
		// rather than the server-busy text of request 2.
		new HttpPostTask("http://localhost:1/V2/login/umLogin.do", handler, 3).execute(form("a", "b"));
		new HttpPostTaskAddHeader(StubServer.BASE + "/oauth/refresh", handler, 4).execute(form("access_token", "nope"));
		new HttpPostTaskAddHeader("http://localhost:1/oauth/refresh", handler, 5).execute(form("a", "b"));
		// The five requests finish in any order, so only the count is awaited before each key is
		// read.
		waitUntil(() -> replies.size() == 5);

		JSONObject params = new JSONObject(replies.get(1)).getJSONObject("params");
		// The echoed params carry os and ACCOUNT_VER besides the one posted field, in this key
		// order.
		assertEquals("{\"name\":\"张三\",\"os\":\"A\",\"ACCOUNT_VER\":\"2.1.0\"}", params.toString());
		assertEquals("服务器繁忙，请稍后再试", replies.get(2));
		assertEquals("当前网络已断开，请检查网络设置后再试", replies.get(3));
		// the header task hands an error body on as it is: the merchant was accepted, the token not
		assertTrue(replies.get(4), replies.get(4).contains("invalid_token"));
		// Unlike HttpPostTask, the header task reports an unreachable host as an empty string, not
		// as a failure text.
		assertEquals("", replies.get(5));
	}

	@Test
	public void utf8ReplyWithoutCharsetIsReadAsUtf8() throws Exception {
		FreshApp.init();
		// Port 0 lets the system choose a free port, which is read back from getAddress() when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "{\"msg\":\"张三\"}".getBytes(StandardCharsets.UTF_8);
			// The Content-Type has no charset parameter, so the task must pick the encoding
			// itself, and the assertion below requires UTF-8.
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		final String[] reply = new String[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = (String) msg.obj;
			}
		};
		new HttpPostTask("http://127.0.0.1:" + server.getAddress().getPort() + "/", handler, 1).execute(form("a", "b"));
		waitUntil(() -> reply[0] != null);
		server.stop(0);
		assertEquals("{\"msg\":\"张三\"}", reply[0]);
	}

	private static List<NameValuePair> form(String name, String value) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair(name, value));
		return list;
	}
	/** Runs the main thread until cond holds (the requests go on meanwhile). */
	private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// Twenty-second deadline; assertTrue fails the test with "timed out" once it passes.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Delivers the queued messages, which calls handleMessage and fills the reply map or
			// array.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
