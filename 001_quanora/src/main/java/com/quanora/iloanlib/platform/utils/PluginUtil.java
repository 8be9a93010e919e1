/*
 * Holds shared constants for the plugin (request paths, Handler what flags and event ids) plus
 * JSON helpers. getstandardJSResponse wraps a result in a code/msg/result object, and
 * parseUserDTO2Json serializes a user. The pair helpers build small objects, nesting any value
 * that is itself JSON object text, and dealTimeOut only forwards to CustomDialogFactory.
 */
package com.quanora.iloanlib.platform.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtil
{
	private static final String TAG = PluginUtil.class.getSimpleName();
	public static final String PLATFORM = "kaipule_sdk";

	public static final String pluginName = "ILoanPlugin";
	public static final String apkName = pluginName + ".apk";
	public static final String version = "3.0.2";
	public static final String versionCode = "302";


	// 获取开启密码T值
	public static final String SEND_TOKEN_CODE_URL_V2 = "/V2/pay/savePayToken.do";

	// 获取paPay密码
	public static final String GET_PAPAY_KEY_URL = "/pay/queryPaPayKey.do";

	public static final String ENCRYPTION_REQUEST_MSG_URL = "/V2/business/encryptionRequestMsg.do";


	// 获取短信验证码
	public static final String GET_SMS_CHECK_CODE_URL = "/common/getSMSOtp.do";
	
	//更新设备信息
	public static final String CHANGE_MACHINEID_BY_OTPVALIDATE = "/V2/login/changeMachineIdByOtpValidate.do";
	

	public static final int CONTACTS_FLAG = 0x458;
	public static final int FACE_FLAG = 0x1113;
	/**
	 * The 200x flags here have distinct values, so one Handler can tell which request a Message
	 * answers.
	 */
	public static final int GET_TOKEN_BY_CODE_URL_FLAG = 2001;//通过账户中心跳转换取token的url对应的flag标志位
	public static final int BUND_PAONE_FD_RESULT = 2002;//解绑结果
	
	public static final int GET_PAPAY_KEY_URL_FLAG = 2003;//获取paPay开启密码的url对应的flag标志位
	public static final int ENCRYPTION_REQUEST_MSG_URL_FLAG = 2004;//加密使用接口
	public static final int BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG = 2005;//解除oneQianBao绑定，通知服务器
	public static final int SEND_TOKEN_CODE_URL_FLAG_V2 = 2006;//获取开启密码T值的url对应的flag标志位
	public static final String SILENT_REGISTER_AND_LOGIN_URL = "/common/sdkRegister.do"; // APP静默注册接口
	public static final String COLLECT_DATA = "/connectPa/appDataTransfer.do"; // 平台数据采集接口


	public static final String SDK_START_UP_EVENT_ID = "00-启动"; // SDK启动事件
	public static final String LOGIN_EVENT_ID = "01-登录"; // 登录事件
	public static final String PACKAGE_DATE = "20170508";
	
	
	
	public static String getSdkVersionName()
	{
		// Read at runtime from PAConfig rather than from the version constants above.
		return PAConfig.getConfig("sdkVersionName");
	}
	
	public static String getSdkVersionCode()
	{
		return PAConfig.getConfig("sdkVersionCode");
	}
	
	/**
	 * 描述：封装一个标准的返回格式
	 * @param code
	 * @param msg
	 * @param result
	 * @return
	 * @throws JSONException
	 * @return JSONObject
	 */
	public static JSONObject getstandardJSResponse(String code, String msg,JSONObject result) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("code", code);
		response.put("msg", msg);
		// org.json drops a key whose value is null, so a null result leaves "result" out of the
		// object.
		response.put("result", result);
		return response;
	}

	/**
	 * 描述：将用户对象转换为json格式数据
	 * @param user
	 * @return
	 * @return String
	 */
	public static String parseUserDTO2Json(UserDTO user){
		String json = null;
		// Returns null for a null user or when any put fails, since json is assigned only after
		// every field is added.
		if (null != user) {
			JSONObject jObj = new JSONObject();
			try {
				// Fields whose getters return null are left out of the object; some keys differ
				// from the getters, e.g. CurVer comes from getVersion and Id from getId.
				jObj.put("custName", user.getCustName());
				jObj.put("account", user.getAccount());
				jObj.put("msgCnt", user.getMsgCnt());
				jObj.put("token", user.getToken());
				jObj.put("custId", user.getCustId());
				jObj.put("mobile", user.getMobile());
				jObj.put("city", user.getCity());
				jObj.put("cityName", user.getCityName());
				jObj.put("sysDate", user.getSysDate());
				jObj.put("ad", user.getAd());
				jObj.put("paPayToken", user.getPaPayToken());
				jObj.put("platform", user.getPlatform());
				jObj.put("accountId", user.getAccountId());
				jObj.put("mark", user.getMark());
				jObj.put("Id", user.getId());
				jObj.put("pointsSwitch", user.getPointsSwitch());
				jObj.put("isOrangebankCust", user.getIsOrangebankCust());
				jObj.put("InvitationCode"    ,user.getInvitationCode());
				jObj.put("isNew"             ,user.getIsNew());//是否是新客户
				jObj.put("machineId"         ,user.getMachineId());
				jObj.put("CurVer"            ,user.getVersion());
				jObj.put("MachineSN" 		 ,user.getMachineSN());
				json = jObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * 描述：封装一对key-value数据转换为json格式数据
	 * 
	 * @param paramsName
	 * @param data
	 * @return
	 * @return String
	 */
	public static String parseValueParisToJson(String paramsName, String data) {
		// A null second name is skipped by addPairsToJson, so ("a","x") gives {"a":"x"}.
		return parseParisToJson(paramsName, data, null, null);
	}

	/**
	 * 描述：封装两对key-value数据转换为json格式数据
	 * 
	 * @param paramsName1
	 * @param data1
	 * @param paramsName2
	 * @param data2
	 * @return
	 * @return String
	 */
	public static String parseParisToJson(String paramsName1, String data1,
			String paramsName2, String data2) {
		JSONObject json = new JSONObject();
		addPairsToJson(json, paramsName1, data1);
		// If both names are equal, the second value replaces the first.
		addPairsToJson(json, paramsName2, data2);
		return json.toString();
	}

	/**
	 * 描述：往json对象中添加key-value对
	 * 
	 * @param json
	 * @param paramsName
	 * @param data
	 *            void
	 */
	public static void addPairsToJson(JSONObject json, String paramsName,
			String data) {
		if (json == null || TextUtils.isEmpty(paramsName)) {
			return;
		}
		try {
			// Text that parses as an object is nested, so "{\"b\":1}" under n gives {"n":{"b":1}},
			// while "abc" gives {"n":"abc"} and null gives {"n":""}.
			if (isJson(data)) {
				json.put(paramsName, new JSONObject(data));
			} else {
				json.put(paramsName, data == null ? "" : data);
			}
		} catch (JSONException e) {
			// A failure is only logged, leaving json without this key.
			PALog.i(TAG, "转换json数据异常" + e.getMessage());
		}
	}

	/**
	 * 描述：判断字符串是否是json格式
	 * 
	 * @param str
	 * @return true：json格式 false:非json格式
	 */
	private static boolean isJson(String str) {
		// Only a JSON object counts; an array such as "[1]" or a bare value returns false and is
		// then stored as a string.
		try {
			if (str == null)
				return false;
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 描述：超时时弹框提示
	 * @param activity
	 * @param errmsg
	 * @return void
	 */
	public static void dealTimeOut(Activity activity,String errmsg){
		CustomDialogFactory.tokenOutTimeDialog(activity,errmsg);
	}

}
