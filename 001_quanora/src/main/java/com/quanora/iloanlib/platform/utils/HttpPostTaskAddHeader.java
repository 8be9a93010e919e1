/*
 * Works like HttpPostTask, posting the form from params[0] in the background and sending the
 * result to the Handler with what set to the flag. It differs in four ways: it adds an
 * Authorization header, leaves the parameter list unchanged, returns the response body whatever
 * the status code, and returns an empty string on any exception.
 */
package com.quanora.iloanlib.platform.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class HttpPostTaskAddHeader extends AsyncTask<Object,Void,Void> {
	private String urlString = "";
	private Handler handler = null;
	private int flag = 0;
	
	public HttpPostTaskAddHeader(String urlString, Handler handler,int flag){
		this.urlString = urlString;
		this.handler = handler;
		this.flag = flag;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... params) {
		List<NameValuePair> parameters = (List<NameValuePair>) params[0];
		String responseText =  post(parameters);
		Message msgMessage = Message.obtain(handler);
		
		msgMessage.what = flag;
		msgMessage.obj = responseText;
		
		handler.sendMessage(msgMessage);
		return null;
	}
	
	private String post(List<NameValuePair> parameters)
	{
		String responseMsgString = "";
		HttpClient httpClient = HttpClientHelper.getHttpClient();
		String merchantId = EnvHandle.getInstance().getPaOneMerchantId();
		String client_secret = EnvHandle.getInstance().getPaOneKey();
		HttpPost httpPost = new HttpPost(urlString);
		// The header value is the merchant id and the key joined by one space, e.g. "m1" and "k1"
		// give "m1 k1".
		httpPost.addHeader("Authorization", merchantId + " " + client_secret);
		try
		{
			HttpEntity entity = new UrlEncodedFormEntity(parameters,"UTF-8");
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				responseMsgString = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			else
			{
				// A non-200 body is still returned, so the caller can read the server's error
				// payload; PafUtil, for one, only checks whether the text contains access_token.
				responseMsgString = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			httpPost.abort();
		}
		catch (Exception e)
		{
			httpPost.abort();
			responseMsgString = "";
		}
		httpClient.getConnectionManager().closeExpiredConnections();
		return responseMsgString;
	}
}
