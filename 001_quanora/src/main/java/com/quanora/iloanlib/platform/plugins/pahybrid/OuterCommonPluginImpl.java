/*
 * Exposes page helpers to the hybrid web layer under the plugin name OuterCommon. They cover a
 * progress dialog, analytics events through TCAgent, a device value handed to a JS callback, and
 * page loads inside the current module. The activity is taken from the web page once, in the
 * constructor, and reused by the dialog, analytics and device-value methods.
 */
package com.quanora.iloanlib.platform.plugins.pahybrid;

import android.app.Activity;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.plugin.absPlugins.AbsBasePlugin;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.DeviceInfoUtils;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OuterCommonPluginImpl extends AbsBasePlugin {

	private static final String TAG = OuterCommonPluginImpl.class.getSimpleName();

	/**
	 * WebPage实例
	 */
	private IWebPage webPage;
	private Activity activity;

	public OuterCommonPluginImpl(IWebPage webPage) {

		super(webPage);
		this.webPage = webPage;

		activity = webPage.getActivity();
	}

	public void loadingBegin() {
		loadingBegin(null);
	}

	public void loadingBegin(String msg) {
		loadingBegin(msg, false);
	}

	public void loadingBegin(String msg, boolean cancelable) {
		// Nothing is shown when the activity is null or already finishing.
		if (CommonUtil.isFinish(activity))
			return;
		final String message = msg;
		final boolean bCancelable = cancelable;
		// Posting to the UI thread lets this be called from any thread; a null message is shown as
		// an empty string.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				CustomDialogFactory.showProcessDialog(activity, message == null ? "" : message, bCancelable);
			}
		});
	}

	/**
	 * TalkingData 埋点
	 * @param eventId  事件ID，必填
	 * @param eventLable 事件标签，可选
	 * @param jsonData 事件属性，是一个JSON字符串，可选
	 */
	public void TDOnEvent(String eventId, String eventLable, String jsonData){
		if (CommonUtil.isFinish(activity))
			return;
		try{
			PALog.i(TAG, "埋点 eventId=" + eventId + ", eventLable=" + eventLable + ", jsonData=" + jsonData);
	        // The call is logged before this check, so skipped events still appear in the log.
	        if(TextUtils.isEmpty(eventId)){return;}
	        // Branches on which optional parts are present: neither sends only the id, a label
	        // alone adds the label, and both turn the JSON into a map. Data without a label
	        // matches no branch, so nothing is sent.
	        if(TextUtils.isEmpty(eventLable) && TextUtils.isEmpty(jsonData)){
	            TCAgent.onEvent(activity, eventId);
	        }else if(!TextUtils.isEmpty(eventLable) && TextUtils.isEmpty(jsonData)){
	            TCAgent.onEvent(activity, eventId, eventLable);
	        }else if(!TextUtils.isEmpty(eventLable) && !TextUtils.isEmpty(jsonData)){
	            // Malformed jsonData throws JSONException here, which is caught below, so the
	            // event is dropped. Values go into the map as JSONObject.get returns them, nested
	            // objects included.
	            JSONObject jsonObject = new JSONObject(jsonData);
	            Iterator<String> keysItr = jsonObject.keys();
	            Map<String, Object> kv = new HashMap<String, Object>();
	            while(keysItr.hasNext()) {
	                String key = keysItr.next();
	                kv.put(key, jsonObject.get(key));
	            }
	            TCAgent.onEvent(activity, eventId, eventLable, kv);
	        }
	    }catch (JSONException e){
	        e.printStackTrace();
	    }
	}
	
	/**
	 * 获取TalkingData 设备标示
	 * @param callback
	 */
	public void getTalkingDataMsg(String callback){
		// The value is handed back by invoking the named JS callback with it.
		mWebPage.getWebView().callJS(callback, DeviceInfoUtils.getMerReserved(activity.getApplicationContext()));
	}
	
	public void loadPage(String url, String callback) {
		// The URL is resolved against the module id in the activity's mid intent extra; if that
		// extra, the URL or the web view is absent, nothing loads.
		String curModuleId = mWebPage.getActivity().getIntent().getStringExtra("mid");
		if (mWebPage.getWebView() != null && url != null && mWebPage.getActivity() != null && curModuleId != null) {
    		mWebPage.getWebView().loadUrl(UrlUtils.computePath(curModuleId, url));
		}
    }

    @Override
    public String getPluginName() {
        return "OuterCommon";
    }
}
