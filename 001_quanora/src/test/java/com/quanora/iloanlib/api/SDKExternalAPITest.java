package com.quanora.iloanlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.quanora.example.HostActivity;
import com.quanora.example.Phone;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.components.paf.BundOneQianbaoActivity;
import com.quanora.iloanlib.platform.components.paf.BundPAOneForFDActivity;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.AddIdentityActivity;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-3 as the example host calls the SDK, plus the parameter and login-flag rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKExternalAPITest {

	private HostActivity host;

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted(); // per test: another run here may have stopped the shared stand-in server
		Thread.sleep(1000); // start() drops a call within 1 s of the last one
		host = Phone.startHost();
	}

	/** A first start registers the customer, opens the home page and reports 1. */
	@Test
	public void startOpensHomeAndReportsSuccess1() {
		String mobile = Phone.newMobile();
		host.startSdk(mobile);
		String event = awaitEvent();
		assertTrue(event, event.startsWith("success 1 "));
		assertEquals(mobile, LoginManager.getInstance().getLoginUser().getMobile());
		Activity home = Phone.openNextScreen();
		assertTrue(home instanceof IloanHomeActivity);
		assertTrue(Phone.loadedUrl(home), Phone.loadedUrl(home).matches("file://.*/webroot/home/index\\.html\\?.*ssEnv=stg1.*"));
	}

	/** The identity screen returns name, id and mobile with request code 30; a bad id is refused; no mobile, no screen. */
	@Test
	public void identityEntryReturnsToHost() {
		host.fillLoginInfo("");
		host.askIdentity();
		assertEquals("请输入合法客户手机号", ShadowToast.getTextOfLatestToast());
		assertNull(Phone.openNextScreen());
		host.fillLoginInfo("13950000001");
		host.askIdentity();
		Activity identity = Phone.openNextScreen();
		assertTrue(identity instanceof AddIdentityActivity);
		assertEquals("13950000001", ((EditText) identity.findViewById(R.id.phone_et)).getText().toString());
		((EditText) identity.findViewById(R.id.name_et)).setText("李四");
		((EditText) identity.findViewById(R.id.identity_et)).setText("110105194912310021");
		identity.findViewById(R.id.confirm_btn).performClick();
		assertEquals("请输入合法客户身份证号码", ShadowToast.getTextOfLatestToast());
		assertFalse(identity.isFinishing());
		((EditText) identity.findViewById(R.id.identity_et)).setText(HostActivity.ID);
		identity.findViewById(R.id.confirm_btn).performClick();
		assertTrue(identity.isFinishing());
		Phone.returnResult(host, identity);
		assertEquals("result 30 name=李四 id=" + HostActivity.ID + " mobile=13950000001", host.events.get(0));
	}

	/** The Home key closes the SDK screens and leaves the SDK; destroySelf reports 500 with its data. */
	@Test
	public void homeKeyAndDestroySelfLeaveTheSdk() {
		host.fillLoginInfo("13950000001");
		host.start(null, host.loginPolicy());
		assertEquals("error 10 没有设置 KeplerPolicy", awaitEvent());
		host.askIdentity();
		Activity identity = Phone.openNextScreen();
		host.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		assertEquals("success 500 退出SDK ", awaitEvent());
		assertTrue(identity.isFinishing());
		assertNull(LoginInfo.getInstance().getLoginMobile());
		host.leaveSdk("x");
		assertEquals("success 500 退出SDK x", awaitEvent());
	}

	/** A screen the system re-creates from saved state closes every SDK screen, itself included. */
	@Test
	public void recreatedScreenClosesTheSdkScreens() {
		host.fillLoginInfo("13950000001");
		host.askIdentity();
		Activity identity = Phone.openNextScreen();
		Activity recreated = Robolectric.buildActivity(AddIdentityActivity.class, identity.getIntent()).create(new Bundle()).get();
		assertTrue(recreated.isFinishing());
		assertTrue(identity.isFinishing());
		assertTrue(Robolectric.buildActivity(BundOneQianbaoActivity.class).create(new Bundle()).get().isFinishing());
		assertTrue(Robolectric.buildActivity(BundPAOneForFDActivity.class).create(new Bundle()).get().isFinishing());
	}

	/** Parameter checks: the first bad field's message, in order; error 1 through start(). */
	@Test
	public void parameterChecks() {
		host.fillLoginInfo("1395000000");
		host.start(host.keplerPolicy(), host.loginPolicy());
		assertEquals("error 1 请输入合法客户手机号", awaitEvent());
		assertNull(shadowOf(host).getNextStartedActivity());

		LoginInfo info = LoginInfo.getInstance();
		info.setLoginMobile("13950000001");
		info.setLoginId("11010519491231002Y");
		assertEquals("请输入合法客户身份证", host.loginPolicy().check());
		info.setLoginCity("");
		assertEquals("请输入合法城市名称", host.loginPolicy().check());
		info.setLoginCustName(null);
		assertEquals("请输入合法客户姓名", host.loginPolicy().check());
		assertEquals("没有设置环境配置", new KeplerPolicy.Builder().setPageInfo(PageUIInfo.getInstance()).build().check());
		assertEquals("", host.keplerPolicy().check());
	}

	/** Login flags: a mobile known with another name is refused with the server's flag and message; no reply is the policy's failure 2. */
	@Test
	public void refusedLoginReportsServerFlag() throws Exception {
		String mobile = Phone.newMobile();
		host.startSdk(mobile);
		assertTrue(awaitEvent().startsWith("success 1 "));
		Phone.openNextScreen();
		host.leaveSdk("");
		awaitEvent();
		Thread.sleep(1000);
		host.fillLoginInfo(mobile);
		LoginInfo.getInstance().setLoginCustName("王五");
		host.start(host.keplerPolicy(), host.loginPolicy());
		assertEquals("error 2 手机号与身份信息不一致", awaitEvent());
		assertNull(shadowOf(host).getNextStartedActivity());
		Thread.sleep(1000);
		PaemConfigMgr.getConfigMap().put("url_ipHttps", "http://localhost:1");
		host.start(host.keplerPolicy(), host.loginPolicy());
		assertEquals("error 2 网络异常，请检查网络配置", awaitEvent());
	}

	private int seen;

	private String awaitEvent() {
		Phone.waitUntil(() -> host.events.size() > seen, 60000);
		return host.events.get(seen++);
	}
}
