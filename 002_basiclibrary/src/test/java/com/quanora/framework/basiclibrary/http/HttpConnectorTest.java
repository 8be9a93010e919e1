/*
 * Robolectric tests that run HttpConnector against a JDK HttpServer on a free loopback port. Each
 * context replies 200 with a body built by a lambda. Counters record hits on /slow and /dup, and
 * /block holds each worker until release is counted down. The tests cover async callbacks through
 * a Handler; JSON, XML, string and byte results; state codes for a missing path, an empty URL, a
 * refused connection and retried timeouts; and merging of equal requests while every worker thread
 * is busy.
 */
package com.quanora.framework.basiclibrary.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpListener;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.http.util.PAHashMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** HTTP requests through HttpConnector against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

	/**
	 * Builds the response body for one exchange; anything it throws is swallowed by ctx.
	 */
	interface Body { String get(HttpExchange ex) throws Exception; }

	private static HttpServer server;
	private static String base;
	private static final AtomicInteger slowHits = new AtomicInteger(), dupHits = new AtomicInteger();
	/**
	 * blocked reaches zero once all HttpConnector.THREAD_COUNT workers are inside /block; a single
	 * countDown on release then lets them all finish.
	 */
	private static final CountDownLatch blocked = new CountDownLatch(HttpConnector.THREAD_COUNT), release = new CountDownLatch(1);

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port, and backlog 0 uses the system default. The real port is read
		// back after start to build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets handlers parked on /block and new requests be served at the same
		// time.
		server.setExecutor(Executors.newCachedThreadPool());
		ctx("/json", ex -> "{\"flag\":\"1\",\"msg\":\"ok\"}");
		ctx("/xml", ex -> "<root><flag>1</flag><user><name>a</name></user><item>x</item><item>y</item></root>");
		// Echoes the method, raw query and body, so tests can see where parameters were sent.
		ctx("/echo", ex -> ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
		ctx("/slow", ex -> { slowHits.incrementAndGet(); Thread.sleep(1000); return "late"; });
		ctx("/block", ex -> { blocked.countDown(); release.await(); return "b"; });
		ctx("/dup", ex -> "d" + dupHits.incrementAndGet());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void ctx(String path, Body body) {
		server.createContext(path, ex -> {
			try {
				byte[] b = body.get(ex).getBytes(UTF_8);
				// A fixed content length, so the client reads a complete body.
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			} finally {
				ex.close();
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		// Releases any handler still parked on /block before the server stops.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void asyncRequestCallsListenerThroughHandler() throws Exception {
		HandlerThread thread = new HandlerThread("callbacks");
		thread.start();
		// The method is given in lower case, and the request still succeeds.
		HttpActionRequest request = new HttpActionRequest(base + "/json", "get");
		// Both callbacks are posted to this Handler, so they run on the callbacks thread, as the
		// assertion on thread names shows.
		request.setHandler(new Handler(thread.getLooper()));
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		HttpResponse[] result = new HttpResponse[1];
		CountDownLatch done = new CountDownLatch(1);
		request.setHttpListener(new HttpListener() {
			@Override
			public void onHttpBegin(HttpRequest r) {
				calls.add("begin:" + Thread.currentThread().getName());
			}

			@Override
			public void onHttpFinish(HttpResponse response) {
				calls.add("finish:" + Thread.currentThread().getName());
				result[0] = response;
				done.countDown();
			}
		});
		HttpConnector.sendHttpRequest(request);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		thread.quit();
		assertEquals(Arrays.asList("begin:callbacks", "finish:callbacks"), calls);
		assertEquals(0, result[0].getStateCode());
		assertSame(request, result[0].getHttpRequest());
		// With no result type set, a JSON body comes back as a JSONObject.
		assertEquals("ok", ((JSONObject) ((HttpActionResponse) result[0]).getResponseData()).getString("msg"));
	}

	@Test
	public void syncRequestsGiveXmlStringAndBytes() throws Exception {
		// With no result type set, an XML body comes back as nested PAHashMaps, and the repeated
		// item element becomes a list of its texts.
		PAHashMap<?, ?> xml = (PAHashMap<?, ?>) data(new HttpActionRequest(base + "/xml", "GET"));
		assertEquals("1", xml.get("flag"));
		assertEquals("a", ((PAHashMap<?, ?>) xml.get("user")).get("name"));
		assertEquals(Arrays.asList("x", "y"), xml.get("item"));

		HttpActionRequest post = new HttpActionRequest(base + "/echo", "POST");
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("a", "1 2");
		post.setParamData(form);
		post.setResultType(HttpActionRequest.RESULT_TYLE_STRING);
		// POST form data goes into the body URL-encoded, a space as +, and the query stays null.
		assertEquals("POST null a=1+2", data(post));

		HttpActionRequest get = new HttpActionRequest(base + "/echo", "GET");
		get.setParamData("q=1");
		// For GET the parameter string becomes the query and the body is empty, hence the trailing
		// space.
		assertEquals("GET q=1 ", data(get));

		// The URL already carries the query x. The raw string goes in the POST body, and the bytes
		// result type returns the reply unparsed.
		HttpActionRequest bytes = new HttpActionRequest(base + "/dup?x", "POST");
		bytes.setParamData("raw");
		bytes.setResultType(HttpActionRequest.RESULT_TYLE_BYTES);
		assertTrue(new String((byte[]) data(bytes), UTF_8).startsWith("d"));
	}

	private static Object data(HttpActionRequest request) {
		HttpActionResponse response = (HttpActionResponse) HttpConnector.sendSynHttpRequest(request);
		// Every data call requires state code 0 before its data is used.
		assertEquals(0, response.getStateCode());
		return response.getResponseData();
	}

	@Test
	public void failuresGiveStateCodes() throws Exception {
		// The server answers 404 for a path with no context, which HttpConnector reports as 103;
		// an empty URL gives 1.
		assertEquals(103, HttpConnector.sendSynHttpRequest(new HttpActionRequest(base + "/missing", "GET")).getStateCode());
		assertEquals(1, HttpConnector.sendSynHttpRequest(new HttpActionRequest("", "GET")).getStateCode());

		int closedPort;
		// Binding a socket and then closing it yields a port with nothing listening, so the
		// connection is refused and reported as 101.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(101, HttpConnector.sendSynHttpRequest(new HttpActionRequest("http://127.0.0.1:" + closedPort + "/", "GET")).getStateCode());

		HttpActionRequest slow = new HttpActionRequest(base + "/slow", "GET");
		// A 200 ms read timeout against a handler that sleeps 1000 ms. With a repeat count of 2 it
		// times out twice, ends as 102, and the server sees exactly two hits.
		slow.setReadTimeOut(200);
		slow.setRepeatCount(2);
		assertEquals(102, HttpConnector.sendSynHttpRequest(slow).getStateCode());
		assertEquals("timeouts are retried up to the repeat count", 2, slowHits.get());
	}

	/** The merge rule is equals; this request type is equal by URL. */
	static class SameUrlRequest extends HttpActionRequest {
		SameUrlRequest(String url) {
			super(url, "GET");
		}

		@Override
		public boolean equals(Object o) {
			// Equal by URL only, so two instances for one URL count as duplicates.
			return o instanceof SameUrlRequest && getUrl().equals(((SameUrlRequest) o).getUrl());
		}
	}

	@Test
	public void queuedDuplicatesAreMerged() throws Exception {
		// Occupies every worker thread, so the requests sent next stay queued.
		for (int i = 0; i < HttpConnector.THREAD_COUNT; i++) {
			HttpConnector.sendHttpRequest(new HttpActionRequest(base + "/block?" + i, "GET"));
		}
		assertTrue("all workers busy", blocked.await(10, TimeUnit.SECONDS));
		CountDownLatch done = new CountDownLatch(2);
		HttpResponse[] results = new HttpResponse[2];
		SameUrlRequest first = new SameUrlRequest(base + "/dup?merge");
		SameUrlRequest second = new SameUrlRequest(base + "/dup?merge");
		first.setHttpListener(listener(results, 0, done));
		second.setHttpListener(listener(results, 1, done));
		HttpConnector.sendHttpRequest(first);
		HttpConnector.sendHttpRequest(second);
		// The second request is attached to the first queued one instead of being queued on its
		// own.
		assertEquals(Collections.singletonList(second), first.getSameRequestList());
		int hitsBefore = dupHits.get();
		// Releasing the workers lets the merged request run. The server counts a single /dup hit,
		// yet both listeners are called.
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("one request reached the server", hitsBefore + 1, dupHits.get());
		assertEquals(0, results[0].getStateCode());
	}

	private static HttpSimpleListener listener(HttpResponse[] results, int index, CountDownLatch done) {
		// Stores the response at its slot and counts the shared latch down.
		return response -> {
			results[index] = response;
			done.countDown();
		};
	}
}
