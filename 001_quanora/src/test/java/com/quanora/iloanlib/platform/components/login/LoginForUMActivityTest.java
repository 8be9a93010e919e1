/*
 * Checks the phone-and-password login screen against the stub server, which is started once for
 * the class and stopped after it. The single test initialises the SDK, clears any logged-in user
 * and fixes the device id, then submits pairs through login(), which fills both fields and clicks
 * the login button. Local checks answer with a toast at once. Server answers arrive
 * asynchronously, so waitUntil spins the main looper until the expected toast or user appears. A
 * success must store the user, city and coordinates and start the home screen in a new task.
 */
package com.quanora.iloanlib.platform.components.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quanora.example.Phone;
import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Phone + password login (the stand-in gateway's account 13900000706 / abc12345).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginForUMActivityTest {

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * The activity under test; login() needs it set first.
	 */
	private LoginForUMActivity screen;

	@Test
	public void checksFieldsThenLogsInAndOpensHome() throws Exception {
		Context app = FreshApp.init();
		IloanLibFactory.init(app, "ILoanLib_test");
		// Clearing any stored user means the null check after the two local failures proves they
		// logged nobody in.
		LoginManager.getInstance().clearLoginData();
		// always the same phone: the account's first login binds its device
		app.getSharedPreferences("tcagent_stub", Context.MODE_PRIVATE).edit().putString("deviceId", "screens-um-phone").commit();
		screen = Robolectric.buildActivity(LoginForUMActivity.class).setup().get();

		// Ten digits, so the length check fails before any request is sent.
		login("1390000070", "abc12345");
		assertEquals("手机号必须为11位数字", ShadowToast.getTextOfLatestToast());
		// Five characters, short of the 6 to 16 range.
		login("13900000706", "abc12");
		assertEquals("密码为6-16位数字或字母", ShadowToast.getTextOfLatestToast());
		assertNull(LoginManager.getInstance().getLoginUser());

		login("13900000706", "abc99999");
		waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh number is not registered, so the server answers not-registered and no screen
		// starts.
		login(Phone.newMobile(), "abc12345");
		waitUntil(() -> "尚未注册，请先注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());

		// The padded number still logs in as 13900000706, so the spaces are dropped before the
		// request.
		login(" 13900000706 ", "abc12345");
		waitUntil(() -> LoginManager.getInstance().getLoginUser() != null);
		UserDTO user = LoginManager.getInstance().getLoginUser();
		assertEquals("13900000706", user.getMobile());
		assertEquals("李四", user.getCustName());
		// The token is checked only by its length of 32 characters.
		assertEquals(32, user.getToken().length());
		assertEquals("深圳市", LoginManager.getInstance().getCity());
		assertEquals("114.1019 22.5671", LoginManager.getInstance().getLng() + " " + LoginManager.getInstance().getLat());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(IloanHomeActivity.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_NEW_TASK is one bit of the flags, so it is tested by masking.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private void login(String phone, String password) {
		// Resetting first keeps a stale toast from an earlier attempt from satisfying the next
		// check.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.loginPhoEdt)).setText(phone);
		((EditText) screen.findViewById(R.id.loginPwdEdt)).setText(password);
		screen.findViewById(R.id.loginBtn).performClick();
	}
	/** Runs the main thread until cond holds (the requests go on meanwhile). */
	private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// 20 s limit; each turn idles the main looper to run the callbacks the requests posted,
		// then sleeps 20 ms to let the background work go on.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
