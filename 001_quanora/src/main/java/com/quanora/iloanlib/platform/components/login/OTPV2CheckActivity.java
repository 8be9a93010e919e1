/*
 * Device-change check screen that reads phone, channelId and classtype from the intent, asks for
 * an SMS code and submits it. Both requests go through HttpPostTask and their replies come back on
 * mHandler, told apart by what: 1 for the code request and 2 for the device change. Asking for a
 * code disables its button and starts a 60-second countdown, which ends early if the reply flag is
 * not "1". A passed check stores the returned user in LoginManager, then jumpToActivity opens the
 * home screen only for classtype "plugin" and closes this screen.
 */
package com.quanora.iloanlib.platform.components.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.platform.activity.BaseHeaderActiivity;
import com.quanora.iloanlib.platform.components.IloanHomeActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.components.login.view.OTP2CheckView;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.HttpPostTask;
import com.quanora.iloanlib.platform.utils.JSONUtils;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.PluginUtil;
import com.quanora.iloanlib.platform.utils.SecurityUtils;
import com.quanora.iloanlib.platform.utils.ToastUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 设备更换校验: the login found the mobile on another device. An SMS code sent to the mobile moves
 * it to this device; then the user is logged in and the home screen opens.
 * Extras: phone, channelId, classtype ("plugin" = started by the SDK start, goes on to the home
 * screen).
 */
public class OTPV2CheckActivity extends BaseHeaderActiivity implements OTP2CheckView {

	/**
	 * The what values that route HttpPostTask replies inside mHandler.
	 */
	private static final int GET_SMS_CODE_FLAG = 1;
	private static final int CHANGE_MACHINE_ID_FLAG = 2;
	/** 重新获取验证码的等待时间 */
	private static final long COUNT_DOWN_MILLIS = 60 * 1000L;

	private EditText codeEt;
	private Button getCodeBtn;
	private Button confirmBtn;
	/**
	 * Set while a countdown runs and cleared by stopCountDown.
	 */
	private CountDownTimer countDownTimer;

	private String phone;
	private String channelId;
	private String classtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return; // re-created by the system: PABaseActivity has closed the SDK screens
		}
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		channelId = intent.getStringExtra("channelId");
		classtype = intent.getStringExtra("classtype");
		headView.setTitle("设备验证");
		headView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		codeEt = (EditText) findViewById(R.id.otp_code_et);
		getCodeBtn = (Button) findViewById(R.id.otp_get_code_btn);
		confirmBtn = (Button) findViewById(R.id.otp_confirm_btn);
		// Only 11-character numbers are masked, showing the first three and last four characters,
		// so "12345678901" appears as "123****8901". Other lengths leave the text view as the
		// layout set it.
		if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
			((TextView) findViewById(R.id.otp_phone_tv)).setText("您正在新设备上登录，验证码将发送至 "
					+ phone.substring(0, 3) + "****" + phone.substring(7));
		}
		getCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSmsCode();
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCode();
			}
		});
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_otp_v2_check;
	}

	@Override
	protected int getHeadViewID() {
		return R.id.headView;
	}

	/**
	 * 获取短信验证码, then the button counts down before a new code may be asked for.
	 */
	private void getSmsCode() {
		// The button is disabled and the countdown started before the request is sent. Repeated
		// taps therefore cannot send again until the reply fails or the countdown ends.
		setFreeGetVerificationCodeBtneNable(false);
		startCountDown();
		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// The mobile number is sent through SecurityUtils.RSAEncode, while the channel and device
		// id go as plain text.
		pairList.add(new BasicNameValuePair("mobile", SecurityUtils.RSAEncode(phone)));
		pairList.add(new BasicNameValuePair("channelName", channelId));
		pairList.add(new BasicNameValuePair("machineId", getMachineId()));
		String url = EnvHandle.getInstance().getIpHttpsUrl() + PluginUtil.GET_SMS_CHECK_CODE_URL;
		new HttpPostTask(url, mHandler, GET_SMS_CODE_FLAG).execute(pairList);
	}

	/**
	 * 校验验证码并把手机号换到本设备
	 */
	private void checkCode() {
		String code = getVerificationCodeEditorText();
		// The input is trimmed, and an empty code stops here with a toast and sends nothing.
		if (TextUtils.isEmpty(code)) {
			showToast("请输入短信验证码");
			return;
		}
		// Confirm stays disabled behind the progress dialog until the reply arrives. It is enabled
		// again only on failure, because success closes the screen.
		setRegisterBtnEnable(false);
		showRegisterSuccessDialog();
		String machineId = getMachineId();
		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		pairList.add(new BasicNameValuePair("mobile", SecurityUtils.RSAEncode(phone)));
		pairList.add(new BasicNameValuePair("otp", code));
		pairList.add(new BasicNameValuePair("machineId", machineId));
		// The same device id fills both machineId and machineSN.
		pairList.add(new BasicNameValuePair("machineSN", machineId));
		pairList.add(new BasicNameValuePair("channelName", channelId));
		String url = EnvHandle.getInstance().getIpHttpsUrl() + PluginUtil.CHANGE_MACHINEID_BY_OTPVALIDATE;
		new HttpPostTask(url, mHandler, CHANGE_MACHINE_ID_FLAG).execute(pairList);
	}

	/** 设备号, the same LoginWork sends */
	private String getMachineId() {
		// Read through Initializer with the application context, so it does not depend on this
		// activity.
		return Initializer.getInstance().getDeviceId(AppGlobal.getInstance().getApplicationContext());
	}

	private void startCountDown() {
		// Ticks once a second. millisUntilFinished / 1000 truncates, so 59400 ms shows as 59
		// seconds.
		countDownTimer = new CountDownTimer(COUNT_DOWN_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				setFreeGetVerificationCodeBtnText((millisUntilFinished / 1000) + "秒后重新获取");
			}

			@Override
			public void onFinish() {
				stopCountDown();
			}
		}.start();
	}

	/**
	 * Shared by the timer's end and by a failed code reply. It cancels any running timer, restores
	 * the text and enables the button, and with no timer it still resets the button.
	 */
	private void stopCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		setFreeGetVerificationCodeBtnText("重新获取");
		setFreeGetVerificationCodeBtneNable(true);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies are dropped once isDestroy is set, so late network results never touch a
			// closed screen.
			if (isDestroy) {
				return;
			}
			String body = (String) msg.obj;
			PALog.i(TAG, "reply " + msg.what + ": " + body);
			JSONObject json = null;
			try {
				json = new JSONObject(body);
			} catch (Exception e) {
				// HttpPostTask hands on a readable error text instead of a reply
			}
			// A body that is not JSON, or is null, leaves json null. The flag is then empty and
			// the reply counts as failure, with the body itself as the toast text, or the default
			// text when the body is null. A reply {"flag":"0","msg":"x"} shows x.
			String flag = json == null ? "" : json.optString("flag");
			String text = json == null ? body : json.optString("msg");
			if (msg.what == GET_SMS_CODE_FLAG) {
				// Only flag "1" counts as sent. Anything else stops the countdown, so the user can
				// ask again right away.
				if (!"1".equals(flag)) {
					stopCountDown();
					showToast(TextUtils.isEmpty(text) ? "验证码发送失败，请稍后再试" : text);
				}
			} else if (msg.what == CHANGE_MACHINE_ID_FLAG) {
				// The progress dialog closes for every device-change reply, success or not.
				dimissRegisterDialog();
				JSONObject data = json == null ? null : json.optJSONObject("data");
				// Success needs flag "1" and a non-empty data object. Flag "1" with missing or
				// empty data is handled as a failure.
				if ("1".equals(flag) && data != null && data.length() > 0) {
					// JSONUtils fills a new UserDTO from data, and that user is stored as the
					// logged-in user before the home screen opens.
					UserDTO user = (UserDTO) JSONUtils.jsonToObject(data, new UserDTO());
					LoginManager.getInstance().setLoginUser(user);
					jumpToActivity(OTPV2CheckActivity.this);
				} else {
					setRegisterBtnEnable(true);
					showToast(TextUtils.isEmpty(text) ? "验证失败，请稍后再试" : text);
				}
			}
		}
	};

	@Override
	public String getVerificationCodeEditorText() {
		return codeEt.getText().toString().trim();
	}

	@Override
	public void setVerificationCodeEditorText(String verificationCode) {
		codeEt.setText(verificationCode);
	}

	@Override
	public void setRegisterBtnEnable(boolean enable) {
		confirmBtn.setEnabled(enable);
	}

	@Override
	public void setFreeGetVerificationCodeBtneNable(boolean enable) {
		getCodeBtn.setEnabled(enable);
	}

	@Override
	public void setFreeGetVerificationCodeBtnText(String text) {
		getCodeBtn.setText(text);
	}

	/**
	 * 校验中的进度框
	 */
	@Override
	public void showRegisterSuccessDialog() {
		// Shown by checkCode while the device-change request runs. dimissRegisterDialog closes it
		// when the reply arrives or the screen is destroyed.
		CustomDialogFactory.showProcessDialog(this, "正在验证...", false);
	}

	@Override
	public void dimissRegisterDialog() {
		CustomDialogFactory.closeProcessDialog();
	}

	/**
	 * Verified: started by the SDK start ("plugin") it opens the home screen; in any case this
	 * screen closes.
	 */
	@Override
	public void jumpToActivity(Context ctx) {
		// Any other classtype, including a missing extra, only closes this screen.
		if ("plugin".equals(classtype)) {
			Intent intent = new Intent(ctx, IloanHomeActivity.class);
			// NEW_TASK lets the start work even when ctx is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
		finishActivity();
	}

	@Override
	public void showToast(String info) {
		ToastUtil.show(this, info);
	}

	@Override
	public void showDialog(boolean show, String info) {
		if (show) {
			CustomDialogFactory.showProcessDialog(this, info, false);
		} else {
			CustomDialogFactory.closeProcessDialog();
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled so its ticks stop updating a destroyed button, and the dialog is
		// closed before the window goes away.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		dimissRegisterDialog();
		super.onDestroy();
	}
}
