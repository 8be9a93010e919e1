/*
 * Fetches the dependency list of one module over HTTP and hands it to the success or error action
 * as a ModuleDependsPacket. The request URL is built in execute, and the response arrives in
 * onHttpFinish, since this object is its own HTTP listener. onHttpFinish turns the state code and
 * the JSON into a result code, and onFinished then sends codes 0 and 1 to the success action and
 * -1 and -2 to the error action.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.entity.ModuleDependEntity;
import com.quanora.framework.pahybrid.entity.ModuleDependsPacket;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.manager.update.callback.Action;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelyJsonDownloadWork implements IWork<ModuleDependsPacket>, HttpSimpleListener {
	private static final String TAG = "RelyJsonDownloadWork";
	private ModuleInfo mModule;
	private Action mSuccessAction;
	private Action mErrorAction;

	public RelyJsonDownloadWork(ModuleInfo moduleInfo) {
		mModule = moduleInfo;
	}

	@Override
	public RelyJsonDownloadWork success(Action action) {
		if (action == null) {
			action = Action.DEFAULT;
		}
		mSuccessAction = action;
		return this;
	}

	@Override
	public RelyJsonDownloadWork error(Action action) {
		if (action == null) {
			action = Action.DEFAULT;
		}
		mErrorAction = action;
		return this;
	}

	@Override
	public void execute() {
		// The request URL has the form base + version + "/depends_" + mid + ".json?t=" + minutes.
		String baseUrl = PAConfig.getConfig("url_module_json_info_base");
		StringBuilder stringBuilder = new StringBuilder(baseUrl);
		String mid = mModule.getMid();
		String version = AppGlobal.versionCode;

		// Only the first character of the app version code is read as a digit. For "3051",
		// startVer is 3, which meets BASEVERSION_CODE, so the last digit becomes 0 and the version
		// is "3050". A code starting with 1 or 2 is left as is.
		int startVer = Integer.parseInt(version.substring(0, 1));
		if (startVer >= BASEVERSION_CODE) {
			PALog.i("hyytest", "versioncode = " + version + "; 符合过滤条件,调整版本号字段");
			version = version.substring(0, version.length() - 1) + "0";
		}

		String url = stringBuilder.append(version + "/")
				.append("depends_").append(mid).append(".json")
				.append("?t=" + System.currentTimeMillis() / 60000)
				.toString();

		HttpActionRequest mHttpActionRequest = new HttpActionRequest(url, "get");
		mHttpActionRequest.setHttpListener(this);
		HttpConnector.sendHttpRequest(mHttpActionRequest);
	}

	public final static int HAS_DEPENDS_MODULE_UPDATE = 0;
	public final static int NO_DEPENDS_MODULE_UPDATE = 1;
	public final static int NET_EXCEPTION_MODULE_UPDATE = -1;
	public final static int ONLINE_JSON_CONFIG_ERROR = -2;
	public final static int BASEVERSION_CODE = 3;

	@Override
	public void onHttpFinish(HttpResponse httpResponse) {
		PALog.i(TAG,"onHttpFinish-----获取模块依赖模块json信息 ：");
		HttpActionResponse moduleDependsJsonInfo = (HttpActionResponse) httpResponse;
		// Starts as "has depends". A success whose response data is a String keeps this code with
		// an empty dependency list.
		int code = HAS_DEPENDS_MODULE_UPDATE;
		ModuleDependsPacket dependsPacket = new ModuleDependsPacket();
		dependsPacket.setOriginMid(mModule.getMid());
		try {
			// State 103 means there are no dependencies, and any other nonzero state counts as a
			// network failure. The return still runs the finally block, so onFinished is always
			// reached.
			if (moduleDependsJsonInfo.getStateCode() != 0) {
				if (moduleDependsJsonInfo.getStateCode() == 103) {
					code = NO_DEPENDS_MODULE_UPDATE;
				} else {//网络或者其他异常
					code = NET_EXCEPTION_MODULE_UPDATE;
				}
				return;
			} else if (!(moduleDependsJsonInfo.getResponseData() instanceof String)) {
				JSONObject jsonObject = (JSONObject) moduleDependsJsonInfo.getResponseData();
				// The JSON's own mid falls back to the requested one, so a missing field passes
				// the check below.
				dependsPacket.setOriginMid(jsonObject.optString("mid", mModule.getMid()));
				JSONArray jsonArray = jsonObject.getJSONArray("depends");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tempObject = jsonArray.getJSONObject(i);

					ModuleDependEntity moduleDependEntity = new ModuleDependEntity();
					moduleDependEntity.setMoudleMid(tempObject.optString("mid"));
					moduleDependEntity.setMinVersion(tempObject.optString("minVersion"));
					dependsPacket.getListDependsEntity().add(moduleDependEntity);
				}
				// A file naming a different module is rejected as a config error, and the partly
				// filled packet is still passed to the error action.
				if (!TextUtils.isEmpty(dependsPacket.getOriginMid()) && !dependsPacket.getOriginMid().equals(mModule.getMid())) {
					code = ONLINE_JSON_CONFIG_ERROR;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Parse or cast failures report a network error with a null packet.
			code = NET_EXCEPTION_MODULE_UPDATE;
			dependsPacket = null;
		} finally {
			onFinished(dependsPacket, code);
		}
	}

	/**
	 * Only the four codes set in onHttpFinish can arrive here, and each one triggers exactly one
	 * action.
	 */
	private void onFinished(ModuleDependsPacket dependsPacket, int code) {
		switch (code) {
			case HAS_DEPENDS_MODULE_UPDATE:
				String msg = "有依赖模块";
				mSuccessAction.doAction(code, msg, dependsPacket);
				break;
			case NO_DEPENDS_MODULE_UPDATE:
				msg = "没有依赖模块";
				mSuccessAction.doAction(code, msg, dependsPacket);
				break;
			case ONLINE_JSON_CONFIG_ERROR:
				msg = "在线json解析异常";
				mErrorAction.doAction(code, msg, dependsPacket);
				break;
			case NET_EXCEPTION_MODULE_UPDATE:
				msg = "网络异常，下载依赖表失败";
				mErrorAction.doAction(code, msg, dependsPacket);
				break;
		}
	}
}
