/*
 * Runs module pages inside WebActivity and IloanHomeActivity after a full SDK initialization
 * against StubServer, and drives the pages' plugin calls the way the JS kit sends them. initSdk
 * resets app state, builds a host activity, initializes the library and waits until the update
 * listener reports success. clearPages empties WebManager's page records after each test. call()
 * builds a pahybridkit: prompt, hands it to the chrome client's onJsPrompt, idles the main looper
 * and returns the WebView's last loaded URL; answer() then parses the invokeCallback arguments out
 * of that javascript: URL. The tests cover navigation and back, update on open, DataPst storage,
 * HttpPlugin and the info plugins.
 */
package com.quanora.iloanlib.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import com.quanora.example.Phone;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.db.ModuleDao;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.PageJumpInfo;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.framework.pahybrid.utils.PreferenceUtils;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.client.BaseWebViewClient;
import com.quanora.framework.pahybrid.webview.manager.WebJumpHelper;
import com.quanora.framework.pahybrid.webview.manager.WebManager;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.api.LoginInfo;
import com.quanora.iloanlib.api.PageUIInfo;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.utils.DeviceInfoUtils;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.web.IloanWebViewClient;
import com.quanora.stub.server.StubRsa;
import com.quanora.stub.server.StubServer;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 10-14: module pages in WebActivity / IloanHomeActivity after the SDK's init; the page's calls
 * reach the plugins through the chrome client's onJsPrompt as PAHybridKit.js sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/**
	 * The query every module page URL ends with: the version appears once, followed by the two
	 * environment flags.
	 */
	private static final String ENV = "?ydandroid_version=302&ssEnv=stg1&pafEnv=stg1";
	private Activity host;

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void initSdk() throws Exception {
		StubServer.ensureStarted();
		FreshApp.reset();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		IloanLibFactory.init(host, "ILoanLib_test");
		// One-slot arrays so the anonymous listener can hand results to the test thread; state 0
		// means no report yet, which waitUntil polls on.
		final int[] state = {0};
		final String[] message = {null};
		Initializer.getInstance().init(host, new OnUpdateFinishedListener() {
			@Override
			protected void onUpdateFinished(int stateCode, String msg, Object data) {
				state[0] = stateCode;
				message[0] = msg;
			}
		});
		Phone.waitUntil(() -> state[0] != 0, 60000);
		// The message is the assertion text, so a failed init shows why.
		assertEquals(message[0], OnUpdateFinishedListener.UPDATE_FINISHED, state[0]);
	}

	@After
	public void clearPages() {
		// WebManager.getInstance() keeps its records across tests, so pages opened here would
		// otherwise change the next test's back steps.
		WebManager.getInstance().getRecords().clear();
	}

	private ActivityController<WebActivity> open(String mid, String url) {
		// setup() takes the activity through create, start and resume, so the page has already
		// loaded its URL when this returns.
		Intent intent = new Intent(host, WebActivity.class).putExtra("mid", mid).putExtra("url", url).putExtra("title", "示例");
		return Robolectric.buildActivity(WebActivity.class, intent).setup();
	}

	/** The page calls PAHybridKit.<plugin>.<function>(args): the kit's prompt, then the URL the page got back. */
	public static String call(BaseWebView web, String plugin, String function, Object... args) throws Exception {
		// URLEncoder writes a space as '+', so '+' is swapped for %20: "a b" becomes a%20b. A ':'
		// inside an argument becomes %3A and so survives the split of the prompt on ':'.
		String json = URLEncoder.encode(new JSONArray(args).toString(), "UTF-8").replace("+", "%20");
		// The result's handler does nothing; only onJsPrompt's return value and the loaded URL are
		// checked.
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), "",
				"pahybridkit:" + plugin + ":" + function + ":" + json, result));
		// Callbacks posted to the main looper run here, before the last loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The arguments of PAHybridKit.invokeCallback(id, true, [...]) in a javascript: URL. */
	public static JSONArray answer(String url, String id) throws Exception {
		// Example: for id s1, the URL javascript:PAHybridKit.invokeCallback("s1",true,["",null])
		// yields the array ["",null]; substring drops the head and the closing ')'.
		String head = "javascript:PAHybridKit.invokeCallback(\"" + id + "\",true,";
		assertTrue(url, url != null && url.startsWith(head));
		return new JSONArray(url.substring(head.length(), url.length() - 1));
	}

	@Test
	public void forwardJumpBackAndErrorPage() throws Exception {
		ActivityController<WebActivity> first = open("demo", "index.html");
		WebActivity a = first.get();
		BaseWebView web = a.getWebView();
		// The demo module's folder as a file URL; the relative url "index.html" resolves against
		// it, and ENV is appended.
		String file = AppGlobal.getInstance().getFileWebroot() + "/demo/";
		assertEquals(file + "index.html" + ENV, shadowOf(web).getLastLoadedUrl());
		assertEquals("示例", ((TextView) a.findViewById(R.id.head_title)).getText().toString());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		assertEquals("demo", WebManager.getInstance().getTopMid());

		// jump in the same page (OuterCommon.loadPage)
		assertEquals(file + "page2.html" + ENV, call(web, "OuterCommon", "loadPage", "page2.html", ""));
		// loadPage stays in the same WebView: the top record now lists two URLs instead of a new
		// activity opening.
		assertEquals(2, WebManager.getInstance().getTopRecord().getCurWebRecords().size());

		// error page, then its retry link
		IloanWebViewClient client = (IloanWebViewClient) shadowOf(web).getWebViewClient();
		// The error swaps in the no-wifi page but keeps two entries in the record list, so the
		// failed URL is still there to retry.
		client.onReceivedError(web, -2, "net::ERR", file + "page2.html" + ENV);
		assertEquals(BaseWebViewClient.NO_WIFI_HTML, shadowOf(web).getLastLoadedUrl());
		assertEquals(2, WebManager.getInstance().getTopRecord().getCurWebRecords().size());
		try (InputStream in = host.getAssets().open("noWifi.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"local://redo\""));
		}
		assertTrue(client.shouldOverrideUrlLoading(web, "local://redo"));
		assertEquals(file + "page2.html" + ENV, shadowOf(web).getLastLoadedUrl());

		// forward to a new page with a back callback
		PageJumpInfo to = new PageJumpInfo("demo", "index.html", true);
		// The callback name the opener receives when the new page comes back.
		to.setOnBackCallback("onPicked");
		WebJumpHelper.forward(a, to);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		WebActivity b = Robolectric.buildActivity(WebActivity.class, next).setup().get();
		assertEquals(file + "index.html" + ENV, shadowOf(b.getWebView()).getLastLoadedUrl());
		// The new WebActivity adds a second record to WebManager.
		assertEquals(2, WebManager.getInstance().getRecords().size());

		// back from the new page (its first page closes it); the opener gets the callback with the data
		WebJumpHelper.cacheReferAndData("index.html", "{\"picked\":1}");
		b.onBackPressed();
		assertTrue(b.isFinishing());
		assertEquals(1, WebManager.getInstance().getRecords().size());
		// The callback reaches the opener's WebView only after it is paused and resumed and the
		// main looper has run.
		first.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"picked\":1}", answer(shadowOf(web).getLastLoadedUrl(), "onPicked").getString(0));

		// back again: no earlier entry in this WebView's history, so the last page closes
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertTrue(WebManager.getInstance().getRecords().isEmpty());
	}

	@Test
	public void openingAModuleChecksItsUpdateWhenDue() throws Exception {
		WebActivity a = open("demo", "index.html").get();
		ModuleDao dao = FinanceDBController.getInstance().getModuleDao();
		ModuleInfo home = dao.getModule("home");
		// home is rolled back to 0100, and 0 is stored under "home" in preferences; with that,
		// opening home fetches 0101 before the callback runs.
		home.setVersion("0100");
		dao.updateModule(home);
		PreferenceUtils.saveLongVal("home", 0L);
		boolean[] opened = {false};
		WebJumpHelper.forwardModule(a, new PageJumpInfo("home", "index.html"), () -> opened[0] = true);
		// Waits up to 30 s for forwardModule's callback.
		Phone.waitUntil(() -> opened[0], 30000);
		assertEquals("0101", dao.getModule("home").getVersion());
		// home's page loads into the existing WebView of a rather than a new activity.
		assertEquals(AppGlobal.getInstance().getFileWebroot() + "/home/index.html" + ENV, shadowOf(a.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void dataPstGlobalAndLocal() throws Exception {
		BaseWebView web = open("demo", "index.html").get().getWebView();
		// setData answers ["",null]; in every DataPst call the last argument is the callback id.
		assertEquals("[\"\",null]", answer(call(web, "DataPst", "setData", "name", "张三", "s1"), "s1").toString());
		assertEquals("张三", answer(call(web, "DataPst", "getData", "name", "g1"), "g1").get(0));
		answer(call(web, "DataPst", "removeData", "name", "r1"), "r1");
		// A removed key reads back as JSON null.
		assertTrue(answer(call(web, "DataPst", "getData", "name", "g2"), "g2").isNull(0));
		call(web, "DataPst", "setData", "name", "李四", "s2");
		// clearData removes all global keys, so name is gone.
		answer(call(web, "DataPst", "clearData", "c1"), "c1");
		assertTrue(answer(call(web, "DataPst", "getData", "name", "g3"), "g3").isNull(0));

		// Local data goes to the webcache table, read directly below.
		assertEquals("[\"\",null]", answer(call(web, "DataPst", "setLocalData", "keep", "保留的值", "l1"), "l1").toString());
		call(web, "DataPst", "setLocalData", "drop", "x", "l2");
		assertEquals("保留的值", answer(call(web, "DataPst", "getLocalData", "keep", "l3"), "l3").get(0));
		// stored encrypted
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.getDatabasePath("pa_finance.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select webcache_key, webcache_value from webcache", null)) {
			// Two rows, keep and drop; neither column may hold the plain key or value.
			assertEquals(2, c.getCount());
			while (c.moveToNext()) {
				assertFalse(c.getString(0).equals("keep") || c.getString(1).equals("保留的值"));
			}
		}
		db.close();
		answer(call(web, "DataPst", "removeLocalData", "drop", "l4"), "l4");
		assertTrue(answer(call(web, "DataPst", "getLocalData", "drop", "l5"), "l5").isNull(0));
		call(web, "DataPst", "setLocalData", "drop", "y", "l6");
		call(web, "DataPst", "setLocalData", "other", "z", "l7");
		// clearAppointData takes a JSON array of keys to keep: keep and other stay, drop is
		// deleted.
		answer(call(web, "DataPst", "clearAppointData", "[\"keep\",\"other\"]", "l8"), "l8");
		assertEquals("保留的值", answer(call(web, "DataPst", "getLocalData", "keep", "l9"), "l9").get(0));
		assertEquals("z", answer(call(web, "DataPst", "getLocalData", "other", "l10"), "l10").get(0));
		assertTrue(answer(call(web, "DataPst", "getLocalData", "drop", "l11"), "l11").isNull(0));
		answer(call(web, "DataPst", "clearLocalData", "l12"), "l12");
		assertTrue(answer(call(web, "DataPst", "getLocalData", "keep", "l13"), "l13").isNull(0));
		// an empty list keeps no local data and leaves the global data
		call(web, "DataPst", "setData", "name", "王五", "s3");
		call(web, "DataPst", "setLocalData", "keep", "v", "l14");
		// An empty keep list deletes all local data, while global name is left alone.
		answer(call(web, "DataPst", "clearAppointData", "[]", "l15"), "l15");
		assertTrue(answer(call(web, "DataPst", "getLocalData", "keep", "l16"), "l16").isNull(0));
		assertEquals("王五", answer(call(web, "DataPst", "getData", "name", "g4"), "g4").get(0));
	}

	private static String awaitAnswer(BaseWebView web, String id) {
		// HttpPlugin answers after a network call, so this polls until an invokeCallback for the
		// id shows up, for up to 20 s.
		Phone.waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("(\"" + id + "\""), 20000);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void httpPluginGetPostAndUnreachable() throws Exception {
		BaseWebView web = open("demo", "index.html").get().getWebView();
		// Arguments: URL, method, headers as JSON, body, success callback id, failure callback id.
		call(web, "HttpPlugin", "request", StubServer.BASE + "/test/echo?format=text&q=1", "get", "", "", "ok1", "fail1");
		// The echo's text format answers with the method and path followed by a space.
		assertEquals("GET /test/echo ", answer(awaitAnswer(web, "ok1"), "ok1").get(0));
		call(web, "HttpPlugin", "request", StubServer.BASE + "/test/echo", "post", "{\"Content-Type\":\"application/json\"}",
				"{\"a\":1}", "ok2", "fail2");
		JSONObject echo = new JSONObject(answer(awaitAnswer(web, "ok2"), "ok2").getString(0));
		assertEquals("POST", echo.get("method"));
		assertEquals("{\"a\":1}", echo.get("body"));
		call(web, "HttpPlugin", "request", "http://localhost:1/none", "GET", "", "", "ok3", "fail3");
		// An unreachable address ends in the failure callback with [null,"002"].
		assertEquals("[null,\"002\"]", answer(awaitAnswer(web, "fail3"), "fail3").toString());
	}

	@Test
	public void outerCommonLoadingEventAndDevice() throws Exception {
		WebActivity page = open("demo", "index.html").get();
		BaseWebView web = page.getWebView();
		call(web, "OuterCommon", "loadingBegin", "加载中");
		// loadingBegin shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Clearing the log makes the event the first TCAgent entry read below.
		ShadowLog.clear();
		call(web, "OuterCommon", "TDOnEvent", "apply", "click", "{\"step\":\"2\"}");
		assertEquals("event apply click {step=2}", ShadowLog.getLogsForTag("TCAgent").get(0).msg);
		String device = answer(call(web, "OuterCommon", "getTalkingDataMsg", "d1"), "d1").getString(0);
		// getTalkingDataMsg answers the same string DeviceInfoUtils.getMerReserved gives for the
		// app.
		assertEquals(DeviceInfoUtils.getMerReserved(page.getApplicationContext()), device);
	}

	@Test
	public void appInfoPageUiUserInfoAndPhone() throws Exception {
		// UI values, the login user and credit data are set before the home page opens, since the
		// plugins below answer from them.
		PageUIInfo.getInstance().setProName("示例贷");
		PageUIInfo.getInstance().setButtonColor("#FF6600");
		UserDTO user = new UserDTO();
		user.setCustName("张三");
		user.setMobile("13900000014");
		user.setChannel_code("0001");
		user.setAccountId("A14");
		LoginInfo.getInstance().setPreCreditMsg("{\"limit\":5000}");
		LoginInfo.getInstance().setSecondMapping("m14");
		LoginManager.getInstance().setLoginUser(user);
		LoginManager.getInstance().setCity("深圳市");
		LoginManager.getInstance().setSource("host");
		// Built without an intent, the home activity still loads home/index.html with ENV.
		IloanHomeActivity home = Robolectric.buildActivity(IloanHomeActivity.class).setup().get();
		BaseWebView web = home.getWebView();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/home/index.html" + ENV));

		assertEquals("9.9.0", new JSONObject(answer(call(web, "AppInfo", "getVersionInfo", "a1"), "a1").getString(0)).get("versionNum"));
		JSONObject source = new JSONObject(answer(call(web, "AppInfo", "getSourceInfo", "a2"), "a2").getString(0));
		assertEquals("SDK host", source.get("sourceType") + " " + source.get("source"));
		JSONObject malicious = new JSONObject(answer(call(web, "AppInfo", "getmaliciousAppCnt", "a3"), "a3").getString(0));
		// maliciousAppCnt is reported as 0, next to the current network type.
		assertEquals("0 " + DeviceInfoUtils.getNetworkType(home), malicious.get("maliciousAppCnt") + " " + malicious.get("connectionType"));
		JSONObject ui = new JSONObject(answer(call(web, "PageUI", "getUIParams", "p1"), "p1").getString(0));
		assertEquals("示例贷 #FF6600", ui.get("proName") + " " + ui.get("buttonColor"));
		JSONObject info = new JSONObject(answer(call(web, "UserInfo", "getUserInfo", "u1"), "u1").getString(0));
		assertEquals("张三 13900000014", info.get("custName") + " " + info.get("mobile"));
		assertEquals("深圳市", new JSONObject(answer(call(web, "UserInfo", "getCityName", "u2"), "u2").getString(0)).get("cityName"));
		JSONObject credit = new JSONObject(answer(call(web, "UserInfo", "sdkPreCreditInfo", "u3"), "u3").getString(0)).getJSONObject("result");
		assertEquals("A14", credit.get("accountId"));
		// jsonPara only reads back through StubRsa.decryptPrivate; it carries the credit message,
		// the second mapping and the user's channel code.
		assertEquals("{\"preCreditMsg\":{\"limit\":5000},\"secondMapping\":\"m14\",\"channelCode\":\"0001\"}",
				StubRsa.decryptPrivate(credit.getString("jsonPara")));

		call(web, "Phone", "call", "12345678");
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Phone.call starts an ACTION_DIAL intent with a tel: URI from the application context.
		assertEquals(Intent.ACTION_DIAL + " tel:12345678", dial.getAction() + " " + dial.getData());
		// Only one activity is started for the call.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// no login user is a login timeout
		LoginManager.getInstance().setLoginUser(null);
		// With no login user, sdkPreCreditInfo shows the timeout dialog instead of answering.
		call(web, "UserInfo", "sdkPreCreditInfo", "u5");
		assertEquals("登录已超时，请重新进入", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
	}
}
