package com.quanora.iloanlib.platform.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanora.iloanlib.R;
import com.quanora.iloanlib.api.SDKExternalAPI;

/**
 * Dialogs of the SDK screens: one shared progress dialog, dialogs built from an SDK layout, and
 * the login-timeout notice.
 */
public class CustomDialogFactory {

	private static Dialog processDialog;

	public static void showProcessDialog(Activity activity) {
		showProcessDialog(activity, "", true);
	}

	/**
	 * Shows the progress dialog over activity, replacing one already shown.
	 */
	public static void showProcessDialog(Activity activity, String msg, boolean cancelable) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		closeProcessDialog();
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(TextUtils.isEmpty(msg) ? "请稍等..." : msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		processDialog = dialog;
	}

	public static void closeProcessDialog() {
		processDialog = dismiss(processDialog);
	}

	/**
	 * Closes the runtime-permission explanation; no screen of this SDK version opens one, so there
	 * is nothing to close.
	 */
	public static void closePermissionDialog() {
	}

	private static Dialog dismiss(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// the window of a destroyed activity is already gone
		}
		return null;
	}

	/**
	 * A title-less dialog showing the SDK layout layoutRes; not shown yet.
	 */
	public static Dialog globalDialog(Activity activity, int layoutRes) {
		return globalDialog(activity, layoutRes, true);
	}

	public static Dialog globalDialog(Activity activity, int layoutRes, boolean cancelable) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(IloanLibFactory.selfResources.inflate(activity, layoutRes, null));
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		return dialog;
	}

	/**
	 * 登录超时: tells the user and, on OK, leaves the SDK as the Home key does.
	 */
	public static void tokenOutTimeDialog(Activity activity, String errmsg) {
		if (CommonUtil.isFinish(activity)) {
			return;
		}
		final Dialog dialog = CommonUtil.createDialog(R.layout.notice_dialog, activity, "center", false);
		((TextView) dialog.findViewById(R.id.dialog_text))
				.setText(TextUtils.isEmpty(errmsg) ? "登录已超时，请重新进入" : errmsg);
		dialog.findViewById(R.id.bt_normal_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ActivityHolder.getInstance().finishAllActivity();
				SDKExternalAPI.getInstance().destroySelf();
			}
		});
		dialog.show();
	}
}
