/*
 * Checks whether a hybrid module has a newer version by fetching that module's version JSON and
 * choosing which package entry applies to the installed version. `success` and `error` must both
 * be called before `execute`, because `execute` and the HTTP callback call the stored actions
 * without null checks. `execute` builds the URL and sends the request, `onHttpFinish` feeds the
 * response through `parseResult` and `parseEntity`, and `onFinished` routes the resulting code to
 * one of the two actions. Every outcome travels in a private `JsonResult`, which the parsing steps
 * fill in turn.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.ModuleVersionEntity;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.utils.CpuInfoUtil;
import com.quanora.framework.pahybrid.utils.RSAUtils;
import com.quanora.iloanlib.platform.utils.UpdateJsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJsonDownloadWork implements IWork<ModuleVersionEntity>, HttpSimpleListener {

	private static final String TAG = "UpdateJsonDownloadWork";

	/**
	 * Its `getMid()` picks the JSON file and its `getVersion()` is the installed version used to
	 * pick the update entry.
	 */
	private ModuleInfo mModule;

	private Action mSuccessAction;
	private Action mErrorAction;

	/**
	 * Codes -1 and 3 go to the error action, 0, 1 and 2 to the success action.
	 */
	public static final int  NET_EXCEPTION_MODULE_UPDATE = -1;//网络异常
	public static final int  NO_NEW_MODULE_UPDATE = 0;//无新版本可以更新
	public static final int  SUGGEST_MODULE_UPDATE = 1;//可以选择更新新版本
	public static final int  FORCE_MODULE_UPDATE = 2;//强制更新
	public static final int  MODULE_REQUEST_EXCEPTION = 3;//解析异常

	public final static  String HAOYISHENG_CHANNELEID = "haoyisheng";
	public final static  String QICHEZHIJIA_CHANNELEID = "qichezhijia";
	public final static  String KEPLER64_URL = "kepler64";

	public final static String BASESODIR = "arm64";
	public final static String BASESODIR32 = "arm";
	/**
	 * Threshold for the first digit of the app version code, at or above which the version's last
	 * digit is zeroed in the URL.
	 */
	public final static int BASEVERSION_CODE = 3;

	public UpdateJsonDownloadWork(ModuleInfo moduleInfo) {
		this.mModule = moduleInfo;
	}

	@Override
	public UpdateJsonDownloadWork success(Action action) {
		// A null action is replaced with `Action.DEFAULT`, so later `doAction` calls still work.
		if (action == null) {
			action = Action.DEFAULT;
		}
		this.mSuccessAction = action;
		return this;
	}

	@Override
	public UpdateJsonDownloadWork error(Action action) {
		if (action == null) {
			action = Action.DEFAULT;
		}
		this.mErrorAction = action;
		return this;
	}

	@Override
	public void execute() {

		// Outer modules are reported as up to date without any network request.
		if(ModulesManager.getInstance().isOuterModule(mModule.getMid())){
			PALog.w(TAG, "要检测更新的模块为外部页面模块,不需要更新");
			mSuccessAction.doAction(NO_NEW_MODULE_UPDATE,"要检测更新的模块为外部页面模块,不需要更新",null);
			return;
		}

		StringBuilder builder = new StringBuilder(PAConfig.getConfig("url_module_json_info_base"));
		String versionCode = AppGlobal.versionCode;
		// Only the first character is parsed, so the version code must be non-empty and start with
		// a digit, or `parseInt` throws.
		int versionCode_int = Integer.parseInt(versionCode.substring(0,1));
		if(versionCode_int>=BASEVERSION_CODE){
			PALog.i("hyytest","versioncode = "+versionCode+"; 符合过滤条件,调整版本号字段");
			// Example: "3512" has first digit 3, which is at least 3, so it becomes "3510", while
			// "2512" stays as it is.
			versionCode = versionCode.substring(0,versionCode.length()-1)+"0";
		}

		String url = "";
		ApplicationInfo applicationInfo = AppGlobal.getInstance().getApplicationContext().getApplicationInfo();
		// The last segment of the native library directory, such as "arm" or "arm64", shows which
		// ABI the app was installed with.
		String libName = new File(applicationInfo.nativeLibraryDir).getName();
		PALog.e("hyytest", "libPath:"+libName);

		// The extra `KEPLER64_URL` path segment is used only on a 64-bit CPU, for the plugin
		// module, when libraries are not installed under "arm" and either the directory is "arm64"
		// or `checkArm64soFile` reports 64-bit libraries.
		if("64".equals(CpuInfoUtil.getArchType(AppGlobal.getInstance().getApplicationContext()))
				&& mModule.getMid().equalsIgnoreCase(PAHappy.getInstance().getPluginModuleId())){
			//若是64位手机,环信so库模块 需要去加载json文件
			if(BASESODIR32.equalsIgnoreCase(libName)){
				// The `t` parameter is whole minutes since the epoch, so the query string changes
				// once a minute; the full URL has the form base + version + "/" + mid + ".json?t="
				// + minutes.
				url = builder.append(versionCode + "/").append(mModule.getMid())
						.append(".json").append("?t=" + (System.currentTimeMillis() / (60 * 1000))).toString();
			}else if(BASESODIR.equalsIgnoreCase(libName) || UpdateJsonUtil.checkArm64soFile(AppGlobal.getInstance().getApplicationContext())){
				//若是64位手机,且使用64位so库 需要加载64位so库的apk
				PALog.e("hyytest","本机是64位手机,使用64位so库,下载64位so库插件apk");
				url = builder.append(versionCode + "/").append(KEPLER64_URL+"/").append(mModule.getMid())
						.append(".json").append("?t=" + (System.currentTimeMillis() / (60 * 1000))).toString();
			}else {
				//若是64位手机,且不需要加载64位so库的apk
				url = builder.append(versionCode + "/").append(mModule.getMid())
						.append(".json").append("?t=" + (System.currentTimeMillis() / (60 * 1000))).toString();
			}
		}else{
			url = builder.append(versionCode + "/").append(mModule.getMid())
					.append(".json").append("?t=" + (System.currentTimeMillis() / (60 * 1000))).toString();
		}
		PALog.e("hyytest", "json-url:"+url);
		HttpActionRequest mHttpActionRequest = new HttpActionRequest(url, "get");
		// The response comes back through `onHttpFinish` on this same object.
		mHttpActionRequest.setHttpListener(this);

		HttpConnector.sendHttpRequest(mHttpActionRequest);
	}

	@Override
	public void onHttpFinish(HttpResponse httpResponse) {
		// The response is cast to `HttpActionResponse`, so the request must be the
		// `HttpActionRequest` built in `execute`.
		JsonResult result = parseResult((HttpActionResponse)httpResponse);
		onFinished(result);
	}

	private void onFinished(JsonResult result) {

		// `parseResult` only produces codes -1 to 3, so every result reaches one of the two
		// actions; the error action always gets a null entity.
		switch (result.code){
			case NET_EXCEPTION_MODULE_UPDATE:
			case MODULE_REQUEST_EXCEPTION:
				//数据解析异常
				mErrorAction.doAction(result.code,result.msg,null);
				break;

			case NO_NEW_MODULE_UPDATE:
				mSuccessAction.doAction(result.code,result.msg,result.entity);
				break;

			case SUGGEST_MODULE_UPDATE:
			case FORCE_MODULE_UPDATE:
				mSuccessAction.doAction(result.code, result.msg, result.entity);
				break;
		}
	}

	private JsonResult parseResult(HttpActionResponse moduleJsonResponse){
		JsonResult result = new JsonResult();

		// A state code of 0 counts as success only when the body was parsed as a JSON object; code
		// 103 means the file was not found, and anything else is a network failure.
		if (moduleJsonResponse.getStateCode() == 0 && moduleJsonResponse.getResponseData() instanceof JSONObject) {//返回正常码且为json

			JSONObject moduleJson = (JSONObject) moduleJsonResponse.getResponseData();
			result.moduleJson = (JSONObject) moduleJsonResponse.getResponseData();
			result.flag = moduleJson.optString("flag");
			result.env = moduleJson.optString("env");
			result.isForce = "Y".equalsIgnoreCase(moduleJson.optString("isForce"));

			// An environment mismatch is checked before the flag, so a wrong environment is
			// rejected even when the flag is "1".
			if (isWrongEnv(result)) {
				result.code = MODULE_REQUEST_EXCEPTION;
				result.msg = "模块更新json中的环境不正确，不是生产环境的";
			} else if ("1".equals(result.flag)) {
				parseEntity(result);
			}

		} else if (moduleJsonResponse.getStateCode() == 103) {
			result.code = MODULE_REQUEST_EXCEPTION;
			result.msg = "json不存在，请检查在线配置";

		} else {
			result.code = NET_EXCEPTION_MODULE_UPDATE;
			result.msg = "网络异常，模块更新json下载失败";
		}

		return result;
	}
	
	private void parseEntity(JsonResult result){
		Map<String, JSONObject> jsonVersionEntities = null;//从json解析出来的versions列表
				
		try {
			jsonVersionEntities = parseJson2Map(result.moduleJson);
		} catch (JSONException e) {
			result.code = MODULE_REQUEST_EXCEPTION;
			result.msg = "模块更新json，解析异常";
			e.printStackTrace();
			return ;
		}
		// The "0000" entry is the full package, and its `lastVersion` defines the newest version.
		if (!jsonVersionEntities.containsKey("0000")) {
			result.code = MODULE_REQUEST_EXCEPTION;
			result.msg = "模块更新json，配置内容异常，不包含0000的资源版本配置";
			return;
		}

		// A module with no version is treated as "0000", which is 0 in the numeric comparison
		// below.
		String currentModuleVersion = mModule.getVersion() == null ? "0000" : mModule.getVersion();
		String latestVersion = getLatestVersion(jsonVersionEntities); // 从Json 中获取最新版本
		ModuleVersionEntity entityForUpdate = getEntityByVersion(currentModuleVersion, jsonVersionEntities); //根据当前版本号 取对应增量包

		if ( TextUtils.isEmpty(latestVersion)) {
			result.code = MODULE_REQUEST_EXCEPTION;
			result.msg = "模块更新json，配置内容异常，没有配置最新版本";
		} else if (Long.parseLong(currentModuleVersion) >= Long.parseLong(latestVersion)) {
			result.code = NO_NEW_MODULE_UPDATE;
			result.msg = "模块更新json，当前已是最新版本，不需要更新";
		} else if (entityForUpdate == null) {
			result.code = MODULE_REQUEST_EXCEPTION;
			result.msg = "模块更新json，配置内容异常，没有找到可以供选择的版本";
		} else { //                   SUGGEST_MODULE_UPDATE   FORCE_MODULE_UPDATE
			result.code = result.isForce ? FORCE_MODULE_UPDATE : SUGGEST_MODULE_UPDATE;
			result.msg = result.isForce ?  "强制升级" : "建议升级";
			entityForUpdate.setIsForce(result.isForce);
			result.entity = entityForUpdate;
		}
	}

	/**
	 * 从配置json中获取资源的最新版本
	 * @param versionedEntities
	 * @return
	 */
	private String getLatestVersion(Map<String, JSONObject> versionedEntities){
		// An empty string is returned when the "0000" entry is missing or unparseable, and
		// `parseEntity` reports that as a configuration error.
		ModuleVersionEntity fullEntity = getEntityByVersion("0000", versionedEntities);
		if (fullEntity != null) {
			return fullEntity.getLastVersion();
		}
		return "";
	}

	/**
	 * 根据当前版本号 取对应增量包
	 * @param curVersion
	 * @param versionedEntities
	 * @return
	 */
	private ModuleVersionEntity getEntityByVersion(String curVersion, Map<String, JSONObject> versionedEntities) {
		ModuleVersionEntity entity = null;

		if (versionedEntities != null && curVersion != null) {

			JSONObject entityJson = versionedEntities.get(curVersion);
			// An installed version with no entry of its own falls back to the full "0000" package.
			// Example: with installed version "0102" and only "0000" and "0103" listed, the "0000"
			// entry is returned.
			if (entityJson == null) {
				entityJson = versionedEntities.get("0000");
			}
			entity = parse2VersionEntity(entityJson);
		}

		return entity;
	}

	private boolean isWrongEnv(JsonResult result){
		// Outside production any `env` value passes; in production it must equal "PRODUCTION",
		// ignoring case.
		return PaemConfigMgr.isPrdEnv() && !"PRODUCTION".equalsIgnoreCase(result.env);
	}
	
	@NonNull
	private Map<String, JSONObject> parseJson2Map(JSONObject moduleJson)
			throws JSONException {
		// Throws `JSONException` when "data" is missing or when any value under it is not an
		// object, and `parseEntity` turns that into `MODULE_REQUEST_EXCEPTION`.
		JSONObject moduleVersionJson = moduleJson.getJSONObject("data");
		Iterator<String> iterator = moduleVersionJson.keys();
		
		Map<String, JSONObject> jSONVersionEntities = new HashMap<>();
		while (iterator.hasNext()) {
			String versionKey = iterator.next();
			JSONObject updateJsonInfo = moduleVersionJson.getJSONObject(versionKey);
			jSONVersionEntities.put(versionKey, updateJsonInfo);
		}
		return jSONVersionEntities;
	}
	
	private ModuleVersionEntity parse2VersionEntity(JSONObject updateInfo){
		if (updateInfo == null) {
			return null;
		}
		
		try {
			String updateUrl = updateInfo.getString("updateUrl");
			String modulesName = updateInfo.getString("modulesName");
			// The `md5` field is stored encoded and is decoded with `RSADecodeSection` before it
			// is kept for the checksum check after download.
			String md5 = RSAUtils.RSADecodeSection(updateInfo.getString("md5"));
			String lastVersion = updateInfo.getString("lastVersion");
			return new ModuleVersionEntity(modulesName, "", updateUrl, lastVersion, md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Carries the outcome between the parsing steps; `code` starts at 0, which is
	 * `NO_NEW_MODULE_UPDATE`.
	 */
	private class JsonResult {
		int code;
		String msg;
		ModuleVersionEntity entity;
		String flag = "";
		String env = "";
		boolean isForce = false;
		public JSONObject moduleJson;
	}

}
