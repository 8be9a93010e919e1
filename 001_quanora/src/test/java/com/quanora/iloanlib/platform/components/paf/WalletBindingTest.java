/*
 * Drives the two wallet-binding screens from a home screen opened by a real SDK start, with the
 * stub server answering as the wallet's authorize endpoint. Each screen loads an authorize URL in
 * its WebView. browse() does the network part a browser would: it fetches that URL without
 * following redirects and hands the 302 Location to the screen's WebViewClient.
 * BundOneQianbaoActivity is started directly and must finish with the token, or cancelled on an
 * error redirect. BundPAOneForFDActivity is opened by the page's UserInfo call, and
 * Phone.returnResult carries its result back so the page callback gets a flag and the token.
 */
package com.quanora.iloanlib.platform.components.paf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanora.example.Phone;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.IloanHomeActivityTest;
import com.quanora.iloanlib.platform.activity.WebActivityTest;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Jobs 8 and 9: the home page of a started SDK opens the wallet binding; the wallet's bind page
 * (stand-in OAuth server) answers with the redirect the binding screen catches.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletBindingTest {

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void bindsWithEncryptedRequestAndReturnsToken() throws Exception {
		Activity home = IloanHomeActivityTest.startSdkHome();
		// Request code 7 with an application number extra; the result is then read from the bind
		// screen's shadow, not from home.
		home.startActivityForResult(new Intent(home, BundOneQianbaoActivity.class).putExtra("applNo", "A0001"), 7);
		Activity bind = Phone.openNextScreen();
		WebView web = (WebView) bind.findViewById(R.id.myWebView1);
		// The page may load after setup returns, so the test waits for it.
		Phone.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://localhost:18080/oauth/authorize?response_type=code&client_id=quanora-merchant"
				+ "&redirect_uri=http://success&version=1.0&requestMsg="));

		browse(web, page);
		Phone.waitUntil(bind::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		String token = shadowOf(bind).getResultIntent().getStringExtra("paPayToken");
		assertTrue(token, token.startsWith("AT"));
		assertEquals(token, LoginManager.getInstance().getLoginUser().getPaPayToken());

		// the wallet refuses: the screen says so and closes cancelled
		home.startActivityForResult(new Intent(home, BundOneQianbaoActivity.class), 7);
		Activity refused = Phone.openNextScreen();
		WebView web2 = (WebView) refused.findViewById(R.id.myWebView1);
		Phone.waitUntil(() -> shadowOf(web2).getLastLoadedUrl() != null, 10000);
		// An error redirect in place of a code goes straight to the client, with no fetch from the
		// server.
		shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "http://success/?error=access_denied");
		assertEquals("无法绑定壹钱包，请稍候再试!", ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
	}

	@Test
	public void pageStartedBindingGetsFlagAndToken() throws Exception {
		IloanHomeActivity home = IloanHomeActivityTest.startSdkHome();
		BaseWebView page = home.getWebView();
		WebActivityTest.call(page, "UserInfo", "loginOrRegistPaOne", "onPaOneBound");
		Activity bind = Phone.openNextScreen();
		assertEquals(BundPAOneForFDActivity.class, bind.getClass());
		WebView web = (WebView) bind.findViewById(R.id.myWebView1);
		String id = LoginManager.getInstance().getLoginUser().getId();
		// The logged-in user's id must appear as the idNumber JSON field inside the loaded URL.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"idNumber\":\"" + id + "\""));
		browse(web, shadowOf(web).getLastLoadedUrl());
		Phone.waitUntil(bind::isFinishing, 10000);
		String token = shadowOf(bind).getResultIntent().getStringExtra("paPayToken");
		// returnResult hands the finished screen's result to home, whose handling then calls the
		// page back.
		Phone.returnResult(home, bind);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject bound = new JSONObject(WebActivityTest.answer(Phone.loadedUrl(home), "onPaOneBound").getString(0));
		// Flag 1 marks a binding; the token the page receives is the one the screen returned.
		assertEquals("1 " + token, bound.get("flag") + " " + bound.get("paPayToken"));

		// the customer backs out of the binding screen
		WebActivityTest.call(page, "UserInfo", "loginOrRegistPaOne", "onPaOneLeft");
		Activity left = Phone.openNextScreen();
		// Backing out without binding must give flag 0 on the page callback.
		left.onBackPressed();
		Phone.returnResult(home, left);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", new JSONObject(WebActivityTest.answer(Phone.loadedUrl(home), "onPaOneLeft").getString(0)).get("flag"));
	}

	/** The WebView's part: fetches the page (as a browser encodes its URL) and offers its redirect to the screen. */
	private static void browse(WebView web, String page) throws IOException {
		StringBuilder url = new StringBuilder();
		for (byte b : page.getBytes(StandardCharsets.UTF_8)) {
			// Percent-encodes as a browser would: bytes 33 to 126 pass unchanged unless they are a
			// quote, brace, pipe, backslash, caret, backtick or angle bracket, and every other
			// byte becomes %XX, so a space gives %20 and { gives %7B. Java bytes are signed, so
			// non-ASCII UTF-8 bytes fail b > 32, and b & 0xff turns them into 128 to 255 for the
			// hex.
			url.append(b > 32 && b < 127 && "\"{}|\\^`<>".indexOf(b) < 0 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		// The Location header of the first reply is what the screen needs, so the redirect must
		// not be followed.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String redirect = c.getHeaderField("Location");
		// The authorize endpoint must answer with a code on the caught address.
		assertTrue(redirect, redirect.startsWith("http://success/?code="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}
}
