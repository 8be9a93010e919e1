package com.quanora.example;

import android.app.Activity;
import android.content.Intent;

import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.iloanlib.api.KeplerPolicy;
import com.quanora.iloanlib.api.LoginInfo;
import com.quanora.iloanlib.api.LoginPolicy;
import com.quanora.iloanlib.api.PageUIInfo;
import com.quanora.iloanlib.api.SDKExternalAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host app: one screen that hands its customer to the SDK, as a host app does and no
 * more. What the SDK answers is printed and kept in {@link #events}.
 */
public class HostActivity extends Activity {

	/** a valid 18-digit ID number (the GB 11643 sample) */
	public static final String ID = "11010519491231002X";

	/** "success <code> <msg>[ <data if text>]", "error <code> <msg>", "result <requestCode> name=.. id=.. mobile=.." */
	public final List<String> events = new ArrayList<String>();

	/** The customer this host knows. */
	public void fillLoginInfo(String mobile) {
		LoginInfo info = LoginInfo.getInstance();
		info.setLoginMobile(mobile);
		info.setLoginCustName("张三");
		info.setLoginId(ID);
		info.setLoginChannelId("0001");
		info.setLoginLng("114.0579");
		info.setLoginLat("22.5431");
		info.setLoginCity("深圳市");
		info.setLoginAddress("广东省深圳市福田区示例路1号");
		PageUIInfo ui = PageUIInfo.getInstance();
		ui.setProName("示例宿主");
		ui.setTitleBarColor("#FF6600");
		ui.setButtonColor("#FF6600");
	}

	public KeplerPolicy keplerPolicy() {
		return new KeplerPolicy.Builder().setPageInfo(PageUIInfo.getInstance()).setEnv("stg1", "stg1").build();
	}

	public LoginPolicy loginPolicy() {
		return new LoginPolicy.Builder().setLoginInfo(LoginInfo.getInstance()).build();
	}

	/** The host's "open loan service" button. */
	public void startSdk(String mobile) {
		fillLoginInfo(mobile);
		start(keplerPolicy(), loginPolicy());
	}

	public void start(KeplerPolicy kepler, LoginPolicy login) {
		SDKExternalAPI.getInstance().fromActivity(this).prepare(kepler).login(login)
				.error(new Action() {
					@Override
					public void doAction(int code, String msg, Object data) {
						report("error " + code + " " + msg);
					}
				})
				.success(new Action() {
					@Override
					public void doAction(int code, String msg, Object data) {
						report("success " + code + " " + msg + (data instanceof String ? " " + data : ""));
					}
				})
				.start();
	}

	/** Asks the SDK for the customer's name and ID number (answer in onActivityResult). */
	public void askIdentity() {
		SDKExternalAPI.getInstance().fromActivity(this).startIdentityActivity();
	}

	public void leaveSdk(Object data) {
		SDKExternalAPI.getInstance().destroySelf(data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SDKExternalAPI.IDENTITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			report("result " + requestCode + " name=" + data.getStringExtra(SDKExternalAPI.IDENTITY_RESULT_NAME)
					+ " id=" + data.getStringExtra(SDKExternalAPI.IDENTITY_RESULT_ID)
					+ " mobile=" + data.getStringExtra(SDKExternalAPI.IDENTITY_REQUEST_PARAMETER));
		}
	}

	private void report(String event) {
		events.add(event);
		System.out.println("[host] " + event);
	}
}
