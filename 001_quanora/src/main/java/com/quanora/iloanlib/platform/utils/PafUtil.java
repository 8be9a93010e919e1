/*
 * Exchanges an existing token for a new payment token. updateTokenByToken posts the old token as
 * access_token through HttpPostTaskAddHeader. A PaPayHandler receives the reply, stores any new
 * token on the logged-in user via LoginManager, and reports code 1 or 0 to the callback. The
 * Handler is created on the calling thread, so that thread needs a Looper, and the callback runs
 * there.
 */
package com.quanora.iloanlib.platform.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PafUtil
{
	private static PafUtil instance;
	public static final int GET_TOKEN_BY_TOKEN_URL_FLAG = 1051;//通过oneToken换取oneQianBaoToken的url对应的flag标志位
	public static final int UPDATE_PAPAYTOKEN_SUCCESS = 1;//成功
	private PafUtil()
	{
		
	}
	
	public interface OnReceivedPaPayTokenCallback{
		//code:1 成功获取到paPayToken
		//code:0 未获取到paPayToken
		public void onReceivedPapayToken(int code,String paPayToken,String errorMsg);
	}
	
	/**
	 * 懒汉式获取实例
	 * @return
	 */
	public synchronized static PafUtil getInstance() {
        // synchronized keeps two threads from each creating an instance on first use.
        if (instance == null) {
            instance = new PafUtil();
        }
        return instance;
	}
	/**
	 * 通过旧tonken获得papaytoken
	 * @param paOneToken
	 */
	public void updateTokenByToken(String paOneToken,final OnReceivedPaPayTokenCallback callback){
		// An empty token with a callback reports code 0 with empty strings and sends no request.
		if(TextUtils.isEmpty(paOneToken) && null != callback){
			callback.onReceivedPapayToken(0, "", "");
			return;
		}
		Handler handler = new PaPayHandler(callback);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new org.apache.http.message.BasicNameValuePair("access_token", paOneToken));
		String url = EnvHandle.getInstance().getHttpsGetTokenByTokenUrl();
		new HttpPostTaskAddHeader(url, handler, GET_TOKEN_BY_TOKEN_URL_FLAG).execute(parameters);
	}
	private class PaPayHandler extends Handler{
		OnReceivedPaPayTokenCallback mOnReceivedPapayTokenCallback;
		public PaPayHandler(OnReceivedPaPayTokenCallback callback){
			mOnReceivedPapayTokenCallback = callback;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if(GET_TOKEN_BY_TOKEN_URL_FLAG == msg.what)
			{
				String newPaPayToken = null;
				int code = 0;
				String msgString = msg.obj.toString();
				// The substring test filters out replies that cannot hold a token, such as the
				// empty string the task returns on failure. code becomes 1 only after the token
				// parses and is stored, e.g. {"access_token":"abc"} yields code 1 and "abc".
				if (msgString.contains("access_token")) {
					try {
						JSONObject jsonObject = new JSONObject(msgString);
						newPaPayToken = jsonObject.getString("access_token");
						LoginManager.getInstance().getLoginUser().setPaPayToken(newPaPayToken);
						code = UPDATE_PAPAYTOKEN_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				if(null != mOnReceivedPapayTokenCallback){
					mOnReceivedPapayTokenCallback.onReceivedPapayToken(code, newPaPayToken, msgString);
				}
			}
		}
		
	}
}
