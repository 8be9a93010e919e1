/*
 * A single Robolectric test drives the example host through one whole session and checks the order
 * of the SDK's callbacks at the end. After each action, awaitEvent runs the phone's main thread
 * until a new event arrives, and openNextScreen brings up the screen the SDK started. The seen
 * counter is shared across steps, so each wait is for an event beyond the last one counted. The
 * closing assert cuts every event to its first two words, kind and code, and compares the whole
 * sequence at once.
 */
package com.quanora.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quanora.iloanlib.R;
import com.quanora.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host's session, run by HostLauncher: start, leave, start from another phone with
 * the SMS check, identity entry, refused starts, and the Home key.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

	private HostActivity host;

	@Test
	public void run() throws Exception {
		host = Phone.startHost();
		String mobile = Phone.newMobile();

		System.out.println("== start on this phone, mobile " + mobile);
		host.startSdk(mobile);
		awaitEvent();
		Phone.openNextScreen();

		System.out.println("== leave the SDK");
		host.leaveSdk("bye");
		awaitEvent();
		System.out.println("[phone] screens " + Phone.screens());

		System.out.println("== start on another phone, same mobile");
		Phone.becomeAnotherPhone();
		Thread.sleep(1100); // SDKExternalAPI drops a start within 1 s of the last one
		host.startSdk(mobile);
		awaitEvent();
		Activity otp = Phone.openNextScreen();
		otp.findViewById(R.id.otp_get_code_btn).performClick();
		// The code is read from the server after the button click instead of being fixed in the
		// test, and it is then typed into the screen.
		Phone.waitUntil(() -> StubServer.lastOtp(mobile) != null, 10000);
		String code = StubServer.lastOtp(mobile);
		System.out.println("[sms] " + code);
		((EditText) otp.findViewById(R.id.otp_code_et)).setText(code);
		otp.findViewById(R.id.otp_confirm_btn).performClick();
		// The OTP screen finishing after confirm is the sign that the code was accepted and the
		// flow can go on.
		Phone.waitUntil(otp::isFinishing, 10000);
		Phone.openNextScreen();

		System.out.println("== identity entry");
		host.askIdentity();
		Activity identity = Phone.openNextScreen();
		((EditText) identity.findViewById(R.id.name_et)).setText("张三");
		((EditText) identity.findViewById(R.id.identity_et)).setText(HostActivity.ID);
		identity.findViewById(R.id.confirm_btn).performClick();
		// Robolectric does not deliver activity results by itself, so the identity screen's result
		// is handed to the host here; this produces the "result 30" event.
		Phone.returnResult(host, identity);
		awaitEvent();

		System.out.println("== Home key");
		System.out.println("[phone] screens " + Phone.screens());
		host.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		awaitEvent();
		System.out.println("[phone] screens " + Phone.screens());

		System.out.println("== refused starts");
		Thread.sleep(1100);
		// "1390000000" has ten digits, one short of the eleven-digit numbers that newMobile makes;
		// the start is refused and yields "error 1".
		host.startSdk("1390000000");
		awaitEvent();
		Thread.sleep(1100);
		host.fillLoginInfo(mobile);
		// Starting with a null KeplerPolicy gives the "error 10" event.
		host.start(null, host.loginPolicy());
		awaitEvent();

		StringBuilder codes = new StringBuilder();
		for (String event : host.events) {
			codes.append(event.split(" ")[0]).append(' ').append(event.split(" ")[1]).append(", ");
		}
		assertEquals("success 1, success 500, success 3, result 30, success 500, error 1, error 10, ", codes.toString());
	}

	private int seen;

	private void awaitEvent() {
		// The wait is for the count to exceed seen, and seen then takes the current count, so two
		// events that arrive together are both absorbed by one wait.
		Phone.waitUntil(() -> host.events.size() > seen, 60000);
		seen = host.events.size();
	}
}
