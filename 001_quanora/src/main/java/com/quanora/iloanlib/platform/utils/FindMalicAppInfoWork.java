package com.quanora.iloanlib.platform.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找恶意应用: looks, off the calling thread, for installed apps of the known hooking, root and
 * fake-location tools, and stores their count and names AES-encrypted in the preferences file
 * UPLOAD_MALICE_INFO. Login sends the count; MaliceAppUploadThread uploads both.
 */
public class FindMalicAppInfoWork {

	private static final String TAG = "FindMalicAppInfoWork";

	/** preferences file */
	public static final String UPLOAD_MALICE_INFO = "upload_malice_info";
	/** key: encrypted number of malicious apps */
	public static final String UPLOAD_NUMBER = "upload_number";
	/** key: encrypted names, joined by "," */
	public static final String UPLOAD_MALICE_APP_NAME = "upload_malice_app_name";
	/** key: time of the last successful upload (written by MaliceAppUploadThread) */
	public static final String UPLOAD_TIME = "upload_time";

	/** package names counted as malicious */
	private static final String[] MALICE_PACKAGES = {
			"de.robv.android.xposed.installer",
			"org.meowcat.edxposed.manager",
			"com.saurik.substrate",
			"com.topjohnwu.magisk",
			"eu.chainfire.supersu",
			"com.kingroot.kinguser",
			"com.lexa.fakegps",
			"com.incorporateapps.fakegps.fre"
	};

	private final Context mContext;

	public FindMalicAppInfoWork(Context context) {
		mContext = context.getApplicationContext();
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				find();
			}
		}, TAG).start();
	}

	private void find() {
		PackageManager pm = mContext.getPackageManager();
		List<String> names = new ArrayList<String>();
		for (String pkg : MALICE_PACKAGES) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
				names.add(info.loadLabel(pm).toString());
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		PALog.i(TAG, "malicious apps: " + names);
		SharedPreferencesUtil.setValue(mContext, UPLOAD_MALICE_INFO, UPLOAD_NUMBER,
				AESUtils.encrypt(String.valueOf(names.size())));
		SharedPreferencesUtil.setValue(mContext, UPLOAD_MALICE_INFO, UPLOAD_MALICE_APP_NAME,
				AESUtils.encrypt(TextUtils.join(",", names)));
	}
}
