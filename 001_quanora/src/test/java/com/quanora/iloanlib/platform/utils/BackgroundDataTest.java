/*
 * Runs a full SDK start on a device with a fake-location package installed and follows the
 * background work it sets off through the stub server's recorded requests. The test waits in turn
 * for the collection upload under the logged-in account, then for the scan to store its count and
 * app name AES-encrypted in shared preferences. It next waits for the upload of those values,
 * marked by a nonzero upload time, and for the upload thread to end. Finally it gets a wallet
 * token from the OAuth endpoints through walletToken() and checks that PafUtil swaps it once for a
 * fresh token and refuses the spent or empty one.
 */
package com.quanora.iloanlib.platform.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.quanora.example.HostActivity;
import com.quanora.example.Phone;
import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Background data of a started SDK on a phone with a fake-location app: security
 * collection upload, malicious-app scan and upload, wallet token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDataTest {

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void collectsScansUploadsAndRefreshesWalletToken() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo fake = new PackageInfo();
		fake.packageName = "com.lexa.fakegps";
		fake.applicationInfo = new ApplicationInfo();
		fake.applicationInfo.packageName = fake.packageName;
		fake.applicationInfo.nonLocalizedLabel = "Fake GPS";
		// Registering the package with the shadow package manager makes the scan find exactly one
		// suspect app, named by its label.
		shadowOf(app.getPackageManager()).installPackage(fake);

		Thread.sleep(1000); // start() drops a call within 1 s of the last one
		HostActivity host = Phone.startHost();
		String mobile = Phone.newMobile();
		host.startSdk(mobile);
		Phone.waitUntil(() -> !host.events.isEmpty(), 60000);
		Phone.openNextScreen();
		// Taken once after the start; the same object later holds the refreshed token, so the
		// refresh updates it in place.
		UserDTO user = LoginManager.getInstance().getLoginUser();

		// the collection stand-in's data, posted with the logged-in user
		Phone.waitUntil(() -> user.getAccountId().equals(StubServer.lastRequest("appDataTransfer.do").get("accountId")), 10000);
		// The decoded datas field must name this app's own package.
		assertTrue(StubServer.lastRequest("appDataTransfer.do").get("datas.decoded").contains("\"package\":\"" + app.getPackageName() + "\""));

		// the scan keeps count and names encrypted
		String count = (String) SharedPreferencesUtil.getValue(app, FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_NUMBER, "");
		// Stored as ciphertext: the raw value is not 1, yet it decrypts to 1.
		assertNotEquals("1", count);
		assertEquals("1", AESUtils.decrypt(count));
		assertEquals("Fake GPS", AESUtils.decrypt((String) SharedPreferencesUtil.getValue(app,
				FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_MALICE_APP_NAME, "")));

		// the home screen uploads them
		Phone.waitUntil(() -> (Long) SharedPreferencesUtil.getValue(app, FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_TIME, 0L) > 0, 10000);
		Map<String, String> upload = StubServer.lastRequest("uploadAppInfo.do");
		assertEquals(mobile, upload.get("mobile"));
		assertEquals("Fake GPS", upload.get("maliceAppName"));
		assertEquals("1", upload.get("maliceAppNumber"));
		// and its thread ends with the reply
		Phone.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MaliceAppUploadThread), 10000);

		// a wallet token is swapped for a new one; the old one is then refused
		String old = walletToken();
		// Each reply is recorded as code and token, and the list's size tells the test how many
		// callbacks have arrived.
		List<String> replies = new ArrayList<String>();
		PafUtil.OnReceivedPaPayTokenCallback callback = (code, token, msg) -> replies.add(code + " " + token);
		// Swapping the OAuth token must answer code 1 with a new AT token and store it on the
		// user.
		PafUtil.getInstance().updateTokenByToken(old, callback);
		Phone.waitUntil(() -> replies.size() == 1, 10000);
		String fresh = user.getPaPayToken();
		assertTrue(fresh, fresh.startsWith("AT") && !fresh.equals(old));
		assertEquals("1 " + fresh, replies.get(0));
		// The spent token answers code 0 with an empty token and the empty one code 0 with null,
		// while the user keeps the fresh token.
		PafUtil.getInstance().updateTokenByToken(old, callback);
		PafUtil.getInstance().updateTokenByToken("", callback);
		Phone.waitUntil(() -> replies.size() == 3, 10000);
		assertEquals("[0 , 0 null]", replies.subList(1, 3).toString());
		assertEquals(fresh, user.getPaPayToken());
	}

	/** A token of the wallet's OAuth server (authorize, then token by code). */
	private static String walletToken() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE
				+ "/oauth/authorize?response_type=code&client_id=quanora-merchant&redirect_uri=http://success").openConnection();
		c.setInstanceFollowRedirects(false);
		// Reading the header sends the request; the code is whatever follows code= in the Location
		// value.
		String code = c.getHeaderField("Location").replaceAll(".*code=", "");
		HttpURLConnection t = (HttpURLConnection) new URL(StubServer.BASE + "/oauth/token").openConnection();
		t.setDoOutput(true);
		// The client id and key go in the Authorization header, and the code and grant type in the
		// form body.
		t.setRequestProperty("Authorization", "quanora-merchant quanora-key");
		t.getOutputStream().write(("code=" + code + "&grant_type=Bearer").getBytes(StandardCharsets.UTF_8));
		// The access_token field of the JSON reply is the returned token.
		return new JSONObject(new String(t.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
	}
}
