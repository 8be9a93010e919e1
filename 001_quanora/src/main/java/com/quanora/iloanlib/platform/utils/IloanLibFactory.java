package com.quanora.iloanlib.platform.utils;

import android.content.Context;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.iloanlib.platform.components.home.presenter.ILoanHomePresenter;
import com.pingan.facepp.Sdk.SdkResources;

/**
 * Entry of the library's own resources. init is called on every SDK start, exit when the SDK is
 * left (SDKExternalAPI.destroySelf).
 */
public class IloanLibFactory {

	private static final String TAG = "IloanLibFactory";

	/**
	 * Resources (config XML, layouts) of the SDK; PABaseActivity inflates its layouts with them.
	 * Kept after exit, so screens still open while the SDK is left can finish normally.
	 */
	public static SdkResources selfResources;

	/**
	 * @param context application context
	 * @param libName name and version of the library, e.g. "ILoanLib_1.0.0"
	 */
	public static void init(Context context, String libName) {
		PALog.i(TAG, "init " + libName);
		selfResources = new SdkResources(context.getApplicationContext());
	}

	/**
	 * Leaves the library: finishes every SDK screen and drops the home presenter, which holds the
	 * home screen as its view.
	 */
	public static void exit() {
		PALog.i(TAG, "exit");
		ActivityHolder.getInstance().finishAllActivity();
		ILoanHomePresenter.clearInfo();
	}
}
