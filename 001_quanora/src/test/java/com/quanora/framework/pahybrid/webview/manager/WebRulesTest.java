package com.quanora.framework.pahybrid.webview.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.entity.BackAction;
import com.quanora.framework.pahybrid.utils.ParamDecoder;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.iloanlib.platform.activity.WebActivity;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of jobs 10-14: URL building, back steps, the kit's call and callback encoding. */
@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {

	@Before
	public void initSdk() throws Exception {
		IloanLibFactory.init(FreshApp.init(), "ILoanLib_test");
	}

	@After
	public void clearPages() {
		WebManager.getInstance().getRecords().clear();
	}

	@Test
	public void urlsGetTheVersionOnceAndTheEnv() throws Exception {
		String env = "ydandroid_version=302&ssEnv=stg1&pafEnv=stg1";
		assertEquals("http://h/a?x=1&" + env, UrlUtils.computePath("demo", "http://h/a?x=1"));
		assertEquals("file:///p/a.html?" + env, UrlUtils.computePath("demo", "file:///p/a.html?ydandroid_version=302"));
		assertEquals("", UrlUtils.computePath("demo", ""));
		assertEquals("http://h/a", UrlUtils.getSimpleUrl("http://h/a?x=1"));
	}

	private WebActivity page(String mid, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("mid", mid).putExtra("url", url);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	@Test
	public void backStepsFollowModulesAndHistory() throws Exception {
		WebActivity a = page("demo", "http://h/a1");
		BaseWebView web = a.getWebView();
		shadowOf(web).pushEntryToHistory("http://h/a1");
		// same page, first URL: close it
		assertBack(1, 0, WebManager.getInstance().getBackSteps("", ""));
		// two jumps in the page: back to the one before, in the same WebView
		web.loadUrl("http://h/a2");
		shadowOf(web).pushEntryToHistory("http://h/a2");
		web.loadUrl("http://h/a3");
		shadowOf(web).pushEntryToHistory("http://h/a3");
		assertBack(0, 1, WebManager.getInstance().getBackSteps("demo", ""));
		assertBack(0, 2, WebManager.getInstance().getBackSteps("demo", "http://h/a1?x"));
		// two more pages of another module on top
		page("home", "http://h/h1");
		page("home", "http://h/h2");
		assertBack(2, 0, WebManager.getInstance().getBackSteps("demo", ""));
		assertBack(2, 1, WebManager.getInstance().getBackSteps("demo", "http://h/a2"));
		// unknown URL: close the top page only
		assertBack(1, 0, WebManager.getInstance().getBackSteps("demo", "http://h/none"));
		// a module not on the stack: close the top page only
		assertBack(1, 0, WebManager.getInstance().getBackSteps("other", ""));
		// closing more pages than there are closes them all
		WebManager.getInstance().removeTopRecords(5);
		assertEquals(0, WebManager.getInstance().getRecords().size());
	}

	private static void assertBack(int close, int back, BackAction action) {
		assertEquals(close + "/" + back, action.actionCloseWebSteps + "/" + action.backSteps);
	}

	@Test
	public void kitCallsDecodeAndCallbacksEncode() throws Exception {
		// a colon inside the arguments is percent-encoded by the kit and survives the split on ':'
		Map<String, String> m = ParamDecoder.decodeUrl("pahybridkit:DataPst:setData:%5B%22a%3Ab%22%2C%22%E5%80%BC%22%2C%22cb1%22%5D");
		assertEquals("pahybridkit DataPst setData", m.get(ParamDecoder.PROTOCOL_TYPE) + " " + m.get(ParamDecoder.PLUGIN_NAME)
				+ " " + m.get(ParamDecoder.FUNCTION_NAME));
		assertArrayEquals(new Object[]{"a:b", "值", "cb1"}, ParamDecoder.parametersDecode(m.get(ParamDecoder.PARAMETERS)));
		assertEquals(0, ParamDecoder.parametersDecode("not json").length);
		assertEquals(null, ParamDecoder.decodeUrl("pahybridkit:event.domEvent").get(ParamDecoder.PLUGIN_NAME));
		BaseWebView web = page("demo", "http://h/a1").getWebView();
		web.callJS("c1", "say \"hi\"", "001");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:PAHybridKit.invokeCallback(\"c1\",true,[\"say \\\"hi\\\"\",\"001\"])", shadowOf(web).getLastLoadedUrl());
		// the page's return trigger: JSON arguments as objects, others quoted and escaped
		web.onBack("it's", "{\"k\":1}", "onBack");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:window.PAHybridKit && PAHybridKit.domEvent.trigger(\"pageshow\", 'it\\'s',{\"k\":1});",
				shadowOf(web).getLastLoadedUrl());
	}
}
