/*
 * Static helpers for web-page activities. They build full-width dialogs placed at the bottom,
 * center or top, and show a notice dialog shared through a static field. They also turn JSON into
 * a map, setter calls or a code/msg/result response, test for https URLs with an IP host, and look
 * up device and installed-app data. The dialog builders assume a live activity, while
 * showInfoDialog checks that with isFinish before it touches the shared dialog.
 */
package com.quanora.iloanlib.platform.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.iloanlib.R;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
	public static final String PAEM_SHAREDPREFRENS = "peamPrefrence";

	/**
	 * Shared by every showInfoDialog call. While it shows over the calling activity, later calls
	 * reuse it and keep the message it was built with.
	 */
	public static Dialog dialog = null;

	/**
	 * The dialog spans the full screen width from the display metrics and wraps its content in
	 * height. Bottom and top also pin it to the left edge, and any other position keeps the
	 * window's default gravity.
	 */
	public static Dialog createDialog(int pWindowRes, Activity mActivity, String position) {
		// Dialog实例
		Dialog pop = CustomDialogFactory.globalDialog(mActivity, pWindowRes);
		Window dialogWindow = pop.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		if ("bottom".equals(position)) {
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		} else if ("center".equals(position)) {
			dialogWindow.setGravity(Gravity.CENTER);
		} else if ("top".equals(position)) {
			dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
		}
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = dm.widthPixels;
		dialogWindow.setAttributes(lp);
		return pop;
	}

	/**
	 * Same layout as the three-argument form, except that the window height is the given hight, in
	 * pixels.
	 */
	public static Dialog createDialog(int pWindowRes, Activity mActivity, String position, int hight) {
		// Dialog实例
		Dialog pop = CustomDialogFactory.globalDialog(mActivity, pWindowRes);
		Window dialogWindow = pop.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		if ("bottom".equals(position)) {
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		} else if ("center".equals(position)) {
			dialogWindow.setGravity(Gravity.CENTER);
		} else if ("top".equals(position)) {
			dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
		}
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = hight;
		lp.width = dm.widthPixels;
		dialogWindow.setAttributes(lp);
		return pop;
	}

	/**
	 * Same layout as the three-argument form; isCancelable is passed on to
	 * CustomDialogFactory.globalDialog.
	 */
	public static Dialog createDialog(int pWindowRes, Activity mActivity,
			String position, boolean isCancelable) {
		// Dialog实例
		Dialog pop = CustomDialogFactory.globalDialog(mActivity, pWindowRes, isCancelable);
		Window dialogWindow = pop.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		if ("bottom".equals(position)) {
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		} else if ("center".equals(position)) {
			dialogWindow.setGravity(Gravity.CENTER);
		} else if ("top".equals(position)) {
			dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
		}
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = dm.widthPixels;
		dialogWindow.setAttributes(lp);
		return pop;
	}

	/**
	 * 获取插件版本号
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("static-method")
	public static String getVersion(Context context) {
		// Returns a fixed string; the context is not read.
		return "9.9.0";
	}

	public static JSONObject getstandardJSResponse(String code, String msg, JSONObject result)
			throws JSONException {
		JSONObject response = new JSONObject();
		response.put("code", code);
		response.put("msg", msg);
		response.put("result", result);
		return response;
	}

	/**
	 * 判断是否为ip地址样式的https请求
	 * 
	 * @param url
	 * @return 是或否
	 */
	public static boolean isHttpsIpStyle(String url) {
		// The URL is lower-cased first, so HTTPS matches too. The host must be four dot-separated
		// groups of one to three digits, not range-checked, followed by at least one more
		// character, so an IP host with nothing after it fails. A null url throws
		// NullPointerException.
		String regex = "https://([0-9]{1,3}\\.){3}[0-9]{1,3}.+";
		return Pattern.matches(regex, url.toLowerCase());
	}
	
	/** 
	 * json转成对应的Object 
	 * 
	 * @param json 需要转换的json对象 
	 * @param obj json要转换成的对象,属性名（首字母大写）和json key相同的为对象和json的type和value赋值 
	 * @return 转换成json的对象object 
	 */
	public static Object jsonToObject(JSONObject json,Object obj) {

		Iterator<String> iterator = json.keys();

		while (iterator.hasNext()) {
			try {
			String key = iterator.next();
			// A key such as name maps to setName(String), with only the first letter upper-cased.
			// A key with no such public setter, or an empty key that fails substring, throws
			// inside the try and is logged and skipped, and the remaining keys still apply.
			String methodStr = "set"
					+ key.substring(0, 1).toUpperCase()
					+ key.substring(1);

			Method method = obj.getClass().getMethod(methodStr,
					String.class);
			
			String value = json.getString(key);
				method.invoke(obj, value);
			} catch (Exception e) {
				PALog.e("~~jsonObjToDTO", "~~" + obj.getClass().getName());
				continue;
			}
		}
		return obj;
	}
	
	/**
	 * 将JSON字符串解析成Map
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, Object> getMapForJson(String jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);

			Iterator<String> keyIter = jsonObject.keys();
			String key;
			Object value;
			Map<String, Object> valueMap = new HashMap<String, Object>();
			while (keyIter.hasNext()) {
				key = keyIter.next();
				// Values are kept as JSONObject returns them, so nested objects and arrays stay
				// JSON types.
				value = jsonObject.get(key);
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null, not an empty map, whenever parsing fails.
		return null;
	}
	
	/**
	 * 信息显示弹窗
	 * 
	 * @param act
	 */
	public static Dialog  showInfoDialog(Activity act, String message,
			String titleStr, String positiveStr) {
		if(CommonUtil.isFinish(act))
			return null;
		// Three cases rebuild the dialog: none exists yet, the current one is not showing, or
		// another activity owns it. setOwnerActivity records the owner for that last test.
		if(dialog==null || !dialog.isShowing() || dialog.getOwnerActivity()!=act) {
		dialog = createDialog(R.layout.notice_dialog, act, "center");
		dialog.setOwnerActivity(act);

		TextView tex = (TextView) dialog
				.findViewById(R.id.dialog_text);
		tex.setText(message);
		}
		// The click listener is set again on every call, whether the dialog was rebuilt or reused.
		dialog.findViewById(R.id.bt_normal_dialog_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v){
						// Clearing the static field after dismiss makes the next call build a
						// fresh dialog.
						if(dialog!=null) {
							dialog.dismiss();
							dialog = null;
						}
					}
				});
		dialog.show();
		return dialog;
	}
	
	 /**
     * 获取设备标识
     * @param context
     * @return
     */
    public static String getMachineSN(Context context) {
        return TCAgent.getDeviceId(context);
    }
    
    public static boolean isFinish(Activity act) {
    	if(act==null || act.isFinishing()) {
    		return true;
    	}
    	return false;
    }
    
    /**
	 * 获得所有安装的应用程序名称
	 * */
	public static List<String> getAllInstalledAppName(Context context) {
		List<String> listAppName = new ArrayList<String>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> packList = pManager.getInstalledPackages(0);
		if(packList == null) {
			return listAppName;
		}
		for (int i = 0; i < packList.size(); i++) {
			String appName = packList.get(i).applicationInfo.loadLabel(
					pManager).toString();
			listAppName.add(appName);
		}
		return listAppName;
	}
}
