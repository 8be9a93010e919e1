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
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.db.ModuleDao;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.activity.WebActivity;
import com.quanora.iloanlib.platform.activity.WebActivityTest;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen opened by an SDK start.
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

	/** A host starts the SDK for a new customer; the home screen it opens. */
	public static IloanHomeActivity startSdkHome() throws Exception {
		Thread.sleep(1000); // start() drops a call within 1 s of the last one
		HostActivity host = Phone.startHost();
		host.startSdk(Phone.newMobile());
		Phone.waitUntil(() -> !host.events.isEmpty(), 60000);
		assertEquals("success 1 注册成功", host.events.get(0));
		return (IloanHomeActivity) Phone.openNextScreen();
	}

	@Test
	public void homeShowsPageVersionDialogAndHeaderCallbacks() throws Exception {
		IloanHomeActivity home = startSdkHome();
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
		// closed with the back key: four more taps show the versions of now
		CommonUtil.dialog.onBackPressed();
		ModuleDao dao = FinanceDBController.getInstance().getModuleDao();
		ModuleInfo demo = dao.getModule("demo");
		demo.setVersion("0199");
		dao.updateModule(demo);
		for (int i = 0; i < 4; i++) {
			title.performClick();
		}
		assertTrue(((TextView) CommonUtil.dialog.findViewById(R.id.dialog_text)).getText().toString().contains("demo版本号： 0199"));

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

	@Test
	public void pageOpensModulePagesThroughTheJumpPlugin() throws Exception {
		IloanHomeActivity home = startSdkHome();
		BaseWebView web = home.getWebView();
		String env = "ydandroid_version=302&ssEnv=stg1&pafEnv=stg1";

		// a page of another preset module in a new screen; going back with params closes it and
		// calls the home page back
		WebActivityTest.call(web, "Jump", "forwardToNewPage", "demo/page2.html", "{\"from\":\"home\"}", "", "", "onDemoBack");
		Phone.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		WebActivity demo = (WebActivity) Phone.openNextScreen();
		assertTrue(Phone.loadedUrl(demo), Phone.loadedUrl(demo).endsWith("/demo/page2.html?from=home&" + env));
		WebActivityTest.call(demo.getWebView(), "Jump", "back", "", "", "{\"picked\":1}", "");
		assertEquals("[HostActivity, IloanHomeActivity]", Phone.screens());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"picked\":1}", WebActivityTest.answer(Phone.loadedUrl(home), "onDemoBack").getString(0));

		// in the same WebView
		assertTrue(WebActivityTest.call(web, "Jump", "loadPage", "demo/index.html", "").endsWith("/demo/index.html?" + env));
		assertTrue(WebActivityTest.call(web, "Jump", "forwardInCurPage", "index.html", "", "", "", "").endsWith("/home/index.html?" + env));

		// a module the phone lacks is fetched first; an unknown one is refused with a toast
		ModuleDao dao = FinanceDBController.getInstance().getModuleDao();
		dao.execSQL("delete from module where m_id = ?", new String[]{"demo"});
		Thread.sleep(900); // forwardModule drops a module opened within 800 ms of the last one
		WebActivityTest.call(web, "Jump", "forwardToNewPage", "demo/index.html", "", "", "", "");
		Phone.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000);
		assertEquals("0100", dao.getModule("demo").getVersion());
		WebActivity fetched = (WebActivity) Phone.openNextScreen();
		assertTrue(Phone.loadedUrl(fetched).endsWith("/demo/index.html?" + env));
		Thread.sleep(900);
		WebActivityTest.call(fetched.getWebView(), "Jump", "forwardToNewPage", "nosuch/start.html", "", "", "", "");
		Phone.waitUntil(() -> "获取资源失败,请稍后...".equals(ShadowToast.getTextOfLatestToast()), 30000);
		assertNull(Phone.openNextScreen());
	}
}
