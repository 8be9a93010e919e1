/*
 * Downloads a module's zip package into the external storage "download" directory, checks its MD5
 * against the one from the version entry, and reports the result through the success or error
 * action. `success` and `error` must both be called before `execute`, since both paths call the
 * stored actions directly. The saved file is named after the entry's module name, and any name
 * that would place it outside the download directory is rejected before a request is made. The
 * entry goes out with the request as its data and comes back in `onHttpFinish`, where it receives
 * the local file path on success.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import android.os.Environment;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.download.HttpDownloadRequest;
import com.quanora.framework.basiclibrary.http.download.HttpDownloadResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpProgressListener;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.Constant;
import com.quanora.framework.pahybrid.entity.ModuleVersionEntity;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.manager.update.callback.Action;

import java.io.File;
import java.io.IOException;

/**
 * 下载zip包工作
 */
public class ZipDownloadWork implements IWork<ModuleVersionEntity>, HttpProgressListener {

	private static final String TAG = "ZipDownloadWork";

	public static final int DOWNLOAD_SUCCESS = 0x1;
	public static final int DOWNLOAD_FAILED = 0x2;

	private ModuleVersionEntity mModuleVersionEntity;

	private Action mSuccessAction;
	private Action mErrorAction;

	public ZipDownloadWork(ModuleVersionEntity moduleVersionEntity) {
		this.mModuleVersionEntity = moduleVersionEntity;
	}

	@Override
	public ZipDownloadWork success(Action action) {
		if (action == null) {
			action = Action.DEFAULT;
		}
		this.mSuccessAction = action;
		return this;
	}

	@Override
	public ZipDownloadWork error(Action action) {
		if (action == null) {
			action = Action.DEFAULT;
		}
		this.mErrorAction = action;

		return this;
	}

	@Override
	public void execute() {
		downLoadModule(mModuleVersionEntity);
	}

	/**
	 * 下载资源包
	 * @param moduleVersionEntity
	 */
	private void downLoadModule(ModuleVersionEntity moduleVersionEntity) {
		AppGlobal mAppGlobal = AppGlobal.getInstance();
		String savePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "download";

		// The module name comes from the remote version JSON, so it is checked against the
		// directory below.
		String downloadFileName = moduleVersionEntity.getModulesName() + ".zip";
		File file = new File(savePath + "/" + downloadFileName);
		if (!isInsideDir(new File(savePath), file)) {
			PALog.w(TAG, "模块名不合法：" + moduleVersionEntity.getModulesName());
			mErrorAction.doAction(DOWNLOAD_FAILED, "zip下载失败", moduleVersionEntity);
			return;
		}

		// The minute-based `t` parameter changes the query string once a minute.
		HttpDownloadRequest mHttpDownloadRequest = new HttpDownloadRequest(
				mAppGlobal.getApplicationContext(),
				moduleVersionEntity.getUpdateUrl() + "?t=" + (System.currentTimeMillis() / (60 * 1000))
				, savePath);
		PALog.i(TAG, moduleVersionEntity.getUpdateUrl());
		mHttpDownloadRequest.setHttpListener(this);
		// Any earlier copy is deleted before the new download is saved under the same name.
		if (file.exists()) {
			file.delete();
		}
		mHttpDownloadRequest.setSaveFileName(downloadFileName);
		mHttpDownloadRequest.setConnectTimeOut(Constant.NET_CONNECT_TIMEOUT);
		mHttpDownloadRequest.setReadTimeOut(Constant.NET_READ_TIMEOUT);

		// The entry travels with the request so that `onHttpFinish` can recover it from index 0 of
		// this array.
		mHttpDownloadRequest.setData(new Object[] { moduleVersionEntity });
		HttpConnector.sendHttpRequest(mHttpDownloadRequest);

		PALog.i(TAG, "下载最新资源-----savePath：" + savePath);
		PALog.i(TAG, "下载最新资源-----UpdateUrl："
				+ moduleVersionEntity.getUpdateUrl());
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops sibling directories from matching:
			// "/sdcard/download2/x.zip" starts with "/sdcard/download" but not with
			// "/sdcard/download/". A name such as "../x" resolves outside the directory and fails
			// as well.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}

	@Override
	public void onHttpBegin(HttpRequest httpRequest) {
	}

	@Override
	public void onProgress(HttpRequest httpRequest, float progress,
			long totalSize, long totalCount) {

	}

	@Override
	public void onHttpFinish(HttpResponse response) {

		Object requestData = response.getHttpRequest().getData();

		ModuleVersionEntity versionEntity = (ModuleVersionEntity) ((Object[]) requestData)[0];
		HttpDownloadResponse appDownloadResponse = (HttpDownloadResponse) response;
		if (appDownloadResponse.getStateCode() == 0) {

			String filePath = appDownloadResponse.getFilePath();
			String calculationMD5 = ModulesScaner.getInstance().calculationMD5(filePath);
			String md5FromJson = versionEntity.getMd5();

			// Both checksums must be non-empty and equal, ignoring case; an empty computed or
			// expected MD5 counts as a mismatch.
			if (!TextUtils.isEmpty(calculationMD5) && !TextUtils.isEmpty(md5FromJson) && calculationMD5.equalsIgnoreCase(md5FromJson)) {
				versionEntity.setLocalPath(appDownloadResponse.getFilePath());
				// Only a verified download records its path on the entry.
				mSuccessAction.doAction(DOWNLOAD_SUCCESS, "zip下载成功", versionEntity);
			} else {
				mErrorAction.doAction(DOWNLOAD_FAILED, "zip资源被篡改下载失败", versionEntity);
			}
		} else {
			mErrorAction.doAction(DOWNLOAD_FAILED, "zip下载失败", versionEntity);
		}

	}
}
