package com.quanora.iloanlib.platform.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quanora.example.HostActivity;
import com.quanora.example.Phone;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: the home screen opened by an SDK start.
 */
@RunWith(RobolectricTestRunner.class)
public class IloanHomeActivityTest {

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
	public void homeShowsPageVersionDialogAndHeaderCallbacks() throws Exception {
		Thread.sleep(1000); // start() drops a call within 1 s of the last one
		HostActivity host = Phone.startHost();
		host.startSdk(Phone.newMobile());
		Phone.waitUntil(() -> !host.events.isEmpty(), 60000);
		assertTrue(host.events.get(0), host.events.get(0).startsWith("success 1 "));
		IloanHomeActivity home = (IloanHomeActivity) Phone.openNextScreen();
		View head = home.findViewById(R.id.headView);
		assertEquals(Color.parseColor("#FF6600"), ((ColorDrawable) head.getBackground()).getColor());

		// four title taps within 2 s show the versions
		CommonUtil.dialog = null;
		View title = head.findViewById(R.id.head_title);
		for (int i = 0; i < 3; i++) {
			title.performClick();
		}
		assertNull(CommonUtil.dialog);
		title.performClick();
		String text = ((TextView) CommonUtil.dialog.findViewById(R.id.dialog_text)).getText().toString();
		assertTrue(text, text.matches("(?s).*home版本号： 01\\d\\d.*") && text.contains("demo版本号： 0100")
				&& text.endsWith("是否访问在线包： No\r\n当前环境：stg1"));

		// the page's header callbacks, then back without one closes the page
		home.onHeader("首页", "true", "onLeft", "更多", "", "onRight", "");
		head.findViewById(R.id.head_right_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.loadedUrl(home), Phone.loadedUrl(home).startsWith("javascript:") && Phone.loadedUrl(home).contains("onRight"));
		head.findViewById(R.id.back_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.loadedUrl(home).contains("onLeft"));
		home.onHeader("首页", "true", "", "", "", "", "");
		head.findViewById(R.id.back_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
