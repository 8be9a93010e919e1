/*
 * Base activity for the SDK's screens. It inflates layouts through the SDK's own resources and
 * registers each instance in ActivityHolder, removing it in onDestroy. An activity restored from
 * saved state finishes every SDK activity rather than rebuilding. Between onStart and onStop it
 * listens for the system-dialog-close broadcast. On the home, recent-apps, lock or assist reasons
 * it closes the progress dialog, finishes all activities and destroys the SDK.
 */
package com.quanora.iloanlib.platform.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quanora.iloanlib.api.SDKExternalAPI;
import com.quanora.iloanlib.platform.utils.ActivityHolder;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.pingan.facepp.Sdk.SdkResources;

public class PABaseActivity extends FragmentActivity {

	protected final String TAG = this.getClass().getSimpleName();
	protected boolean isDestroy = false;
	protected boolean isResumed = false;
	protected SdkResources sdkResources;
	
	
	
	private HomePressedRecevier mRecevier;
	private IntentFilter mFilter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the restore check, so setContentView has its resources even on the
		// early-return path.
		sdkResources = IloanLibFactory.selfResources;

		// A non-null bundle means the activity is being recreated; the whole SDK stack is closed
		// instead. The return skips creating the receiver, which is why onStart checks for null.
		if (savedInstanceState != null)
		{
			ActivityHolder.getInstance().finishAllActivity();
			finish();
			return;
		}
		ActivityHolder.getInstance().addActivity(this);
		
		
		/**
		 * 监听关闭系统对话框的广播（home、最近任务、锁屏、长按home）
		 */
		mRecevier = new HomePressedRecevier();
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}


	@Override
	protected void onStart() {
		super.onStart();

		// The receiver is live only while started; onStop unregisters it, so broadcasts arrive
		// only for visible activities.
		if (null != mRecevier && null != mFilter)
			registerReceiver(mRecevier, mFilter);
	}


	protected void onResume() {
		super.onResume();
		isResumed = true;
	}


	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mRecevier != null)
			unregisterReceiver(mRecevier);
	}

	protected void onDestroy() {
		super.onDestroy();
		ActivityHolder.getInstance().removeActivity(this);
		isDestroy = true;
	};

	public void finish() {
		super.finish();
		// Marks the activity as destroyed as soon as finishing starts, before onDestroy runs.
		isDestroy = true;
	};

	/**
	 * Defaults to true; BaseWebActivity overrides it to return false.
	 */
	protected boolean needLoginState(){return true;}



	/**
	 * 使用SDK自身的资源加载布局
	 */
	public void setContentView(int layoutResID) {
		// The layout id is inflated through sdkResources rather than the activity's own resources,
		// so the SDK's layouts resolve from the SDK package.
		super.setContentView(sdkResources.inflate(this, layoutResID, null));
	}

	class HomePressedRecevier extends BroadcastReceiver {
		/**
		 * 关闭系统对话框时携带原因的extra键及其取值
		 */
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		final String SYSTEM_DIALOG_REASON_LOCK = "lock";
		final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

		@Override
		public void onReceive(Context context, Intent intent) {

			// All four recognised reasons do the same teardown; a missing or other reason leaves
			// everything as it is.
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
						// Home键
						CustomDialogFactory.closeProcessDialog();
						ActivityHolder.getInstance().finishAllActivity();
						SDKExternalAPI.getInstance().destroySelf();

					} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
						// 最近任务键
						CustomDialogFactory.closeProcessDialog();
						ActivityHolder.getInstance().finishAllActivity();
						SDKExternalAPI.getInstance().destroySelf();
					}

					else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
						// 锁屏
						CustomDialogFactory.closeProcessDialog();
						ActivityHolder.getInstance().finishAllActivity();
						SDKExternalAPI.getInstance().destroySelf();
					} else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
						// 长按Home键
						CustomDialogFactory.closeProcessDialog();
						ActivityHolder.getInstance().finishAllActivity();
						SDKExternalAPI.getInstance().destroySelf();
					}
				}
			}
		}
	}


}
