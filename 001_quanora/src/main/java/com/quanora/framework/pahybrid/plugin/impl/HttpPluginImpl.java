/*
 * Sends an HTTP request described by JS arguments and reports the result to JS callbacks. request
 * packs the success and fail callback names into the request's data as a two-element array and
 * registers this plugin as the listener. onHttpFinish reads that array back, so each request
 * carries its own callbacks. State code 0 goes to the success callback with the response body. Any
 * other state goes to the fail callback with a code chosen by WebViewErrorCode.
 */
package com.quanora.framework.pahybrid.plugin.impl;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.plugin.absPlugins.AbsBasePlugin;
import com.quanora.framework.pahybrid.webview.BaseWebView;
import com.quanora.framework.pahybrid.webview.IWebPage;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPluginImpl extends AbsBasePlugin implements HttpSimpleListener {

	private final String TAG = HttpPluginImpl.class.getSimpleName ();

	public HttpPluginImpl ( IWebPage webPage ) {
		super ( webPage );
	}

	public void request ( String url ,String type ,String header ,String data ,String success ,String fail ) {
		PALog.i ( TAG ,"request url:" +url +" type:" +type +" data:" +data +" success:" +success );

		// A null type defaults to "GET", and other values are upper-cased, so "post" becomes
		// "POST".
		HttpActionRequest mHttpActionRequest = new HttpActionRequest ( url ,( type != null ) ? type.toUpperCase () : "GET" );
		mHttpActionRequest.setParamData ( data );
		try {
			// The header JSON becomes a map of string values; {"Accept":"x","n":2} yields Accept=x
			// and n="2".
			if ( ! TextUtils.isEmpty ( header ) ) {
				HashMap<String,Object> mHeadMap = new HashMap<String, Object> ();
				JSONObject mJSONObject = new JSONObject ( header );
				int num = mJSONObject.length ();
				Iterator<String> keys = mJSONObject.keys ();
				// The loop is bounded both by the key count and by hasNext.
				for ( int i = 0; i < num; i++ ) {
					if ( keys.hasNext () ) {
						final String key = keys.next ();
						final String value = mJSONObject.getString ( key );
						mHeadMap.put ( key ,value );
					} else {
						break;
					}
				}
				mHttpActionRequest.setHeaderMap ( mHeadMap );
			}
		} catch ( JSONException e1 ) {
			e1.printStackTrace ();
		}
		// Index 0 holds the success callback and index 1 the fail callback, and onHttpFinish
		// depends on this order.
		mHttpActionRequest.setData ( new Object [] { success ,fail } );
		mHttpActionRequest.setHttpListener ( this );
		mHttpActionRequest.setResultType ( HttpActionRequest.RESULT_TYLE_STRING );
		// 30 * 1000L gives 30000, used for both the read and connect timeouts.
		mHttpActionRequest.setReadTimeOut ( 30 * 1000L );
		mHttpActionRequest.setConnectTimeOut ( 30 * 1000L );

		HttpConnector.sendHttpRequest ( mHttpActionRequest );
	}

	@Override
	public void onHttpFinish ( HttpResponse response ) {
		HttpActionResponse mHttpActionResponse = ( HttpActionResponse ) response;
		PALog.i ( TAG ,"onHttpFinish " +mHttpActionResponse );
		Object[] callbacks = ( Object [] ) mHttpActionResponse.getHttpRequest ().getData ();

		BaseWebView baseWebView = mWebPage.getWebView ();
		// If the page no longer has a web view, the response is logged and dropped with no
		// callback.
		if ( baseWebView == null ) {
			PALog.e ( TAG ,"onHttpFinish baseWebView == null " +mHttpActionResponse );
			return;
		}
		if ( response.getStateCode () == 0 ) {
			PALog.i ( TAG ,"onHttpFinish success " );
			// Concatenating with "" turns a null into the text "null".
			String successStr = callbacks [ 0 ]  + "";
			String responseData = mHttpActionResponse.getResponseData () + "";
			baseWebView.callJS ( successStr , responseData );
		} else {
			PALog.i ( TAG ,"onHttpFinish fail " );
			//失败回调callbacks[1]
			//responseStatus状态码 例如001/002...
			String failCallTemp = callbacks [ 1 ] +"";
			// The state code is mapped to a JS error code: 101 gives "002", 102 gives "003", 1
			// gives "004", and any other non-zero state gives "001".
			baseWebView.callJS ( failCallTemp ,null ,WebViewErrorCode.getWebViewCode ( response.getStateCode () ) );
		}
	}

	@Override
	public String getPluginName () {
		return "HttpPlugin";
	}
}
