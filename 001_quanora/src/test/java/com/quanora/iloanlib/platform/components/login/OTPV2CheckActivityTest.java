/*
 * Checks that a start for the same mobile from a second device sends the customer through the SMS
 * code screen. The first start registers the mobile and opens home. After the test leaves the SDK
 * and switches device, the second start must be the host's third event and must open the OTP
 * screen. The test then confirms with no code, requests a code and reads it from the stub server,
 * sends a wrong code, and finally sends the right one. That must finish the screen, open home and
 * store this device's id on the logged-in user.
 */
package com.quanora.iloanlib.platform.components.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.quanora.example.HostActivity;
import com.quanora.example.Phone;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.stub.server.StubServer;
import com.tendcloud.tenddata.kpl.TCAgent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A start from another phone for the same mobile goes through the SMS check.
 */
@RunWith(RobolectricTestRunner.class)
public class OTPV2CheckActivityTest {

	/** per test: another run on this machine may have stopped the shared stand-in server meanwhile */
	@Before
	public void server() {
		StubServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void anotherPhoneChecksSmsCodeThenOpensHome() throws Exception {
		Thread.sleep(1000); // start() drops a call within 1 s of the last one
		HostActivity host = Phone.startHost();
		String mobile = Phone.newMobile();
		host.startSdk(mobile);
		// The first start produces exactly one host event.
		Phone.waitUntil(() -> host.events.size() == 1, 60000);
		Phone.openNextScreen();
		host.leaveSdk("");

		Phone.becomeAnotherPhone();
		Thread.sleep(1000);
		host.startSdk(mobile);
		// Three events counts the first start's event plus what leaving and the second start add.
		Phone.waitUntil(() -> host.events.size() == 3, 60000);
		assertEquals("success 3 设备更换,跳转OTP校验界面", host.events.get(2));
		Activity otp = Phone.openNextScreen();
		assertTrue(otp instanceof OTPV2CheckActivity);
		EditText codeEt = (EditText) otp.findViewById(R.id.otp_code_et);
		Button getCode = (Button) otp.findViewById(R.id.otp_get_code_btn);
		Button confirm = (Button) otp.findViewById(R.id.otp_confirm_btn);

		confirm.performClick();
		assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());

		getCode.performClick();
		// The button turns disabled at once, and its text then counts down in seconds.
		assertFalse(getCode.isEnabled());
		Phone.waitUntil(() -> StubServer.lastOtp(mobile) != null, 10000);
		assertTrue(getCode.getText().toString().endsWith("秒后重新获取"));
		String code = StubServer.lastOtp(mobile);

		// Adds one modulo 1000000 and pads to six digits, so the code is well formed but always
		// wrong; for example 123456 becomes 123457 and 999999 becomes 000000.
		codeEt.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		confirm.performClick();
		Phone.waitUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A wrong code leaves confirm enabled so the customer can retry.
		assertTrue(confirm.isEnabled());

		codeEt.setText(code);
		confirm.performClick();
		Phone.waitUntil(otp::isFinishing, 10000);
		assertTrue(Phone.openNextScreen() instanceof IloanHomeActivity);
		// The second phone's device id must be stored as the user's machine id.
		assertEquals(TCAgent.getDeviceId(AppGlobal.getInstance().getApplicationContext()),
				LoginManager.getInstance().getLoginUser().getMachineId());
	}
}
