/*
 * Handles the Jump plugin's calls. pageOf turns a page name and optional JSON params into a
 * PageJumpInfo, which is then handed to WebJumpHelper. The two forward calls differ only in the
 * new-page flag, and forward chooses an in-module or cross-module jump by comparing the target mid
 * with the current page's mid. back first caches the current page's jump url with the params and
 * then goes back. loadPage loads the computed address into this page's own WebView.
 */
package com.quanora.framework.pahybrid.plugin.impl;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.entity.PageJumpInfo;
import com.quanora.framework.pahybrid.plugin.absPlugins.AbsJumpPlugin;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.manager.WebJumpHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跳转插件: pageName 为 "mid/模块内地址"（与 webroot 中的模块目录相同）, 不带 "/" 时为本页模块内的页面;
 * params 为 JSON 对象, 跳转时作为目标页的查询参数, 返回时交给打开本页的页面的回调;
 * callBack 为从新页面返回本页时的回调。页面没有切换动画, argsDesc、animType 及 back 的 callback 不使用。
 */
public class JumpPluginImpl extends AbsJumpPlugin {

	private static final String TAG = "JumpPluginImpl";

	public JumpPluginImpl ( IWebPage webPage ) {
		super ( webPage );
	}

	@Override
	public void forwardToNewPage ( String pageName ,String params ,String argsDesc ,String animType ,String callBack ) {
		forward ( pageOf ( pageName ,params ,true ) ,callBack );
	}

	@Override
	public void forwardInCurPage ( String pageName ,String params ,String argsDesc ,String animType ,String callBack ) {
		forward ( pageOf ( pageName ,params ,false ) ,callBack );
	}

	/** 本模块的页面直接打开, 其他模块的页面先按更新频率（库内没有时强制）检查更新 */
	private void forward ( PageJumpInfo jumpInfo ,String callBack ) {
		// The callback is stored on the target before the jump, so it travels with that page until
		// the return.
		jumpInfo.setOnBackCallback ( callBack );
		if ( TextUtils.equals ( jumpInfo.getMid () ,mWebPage.getWebInfo ().getMid () ) ) {
			WebJumpHelper.forward ( mWebPage ,jumpInfo );
		} else {
			// A cross-module jump passes no ForwardListener, so nothing runs after the module page
			// opens.
			WebJumpHelper.forwardModule ( mWebPage ,jumpInfo ,null );
		}
	}

	@Override
	public void back ( String pageName ,String animType ,String params ,String callback ) {
		// The params are cached against the page being left before going back, so they are in
		// place when the earlier page's callback runs.
		WebJumpHelper.cacheReferAndData ( mWebPage.getWebInfo ().getUrlForJump () ,params );
		// The back target is built without params and with the current-page flag.
		WebJumpHelper.back ( pageOf ( pageName ,null ,false ) );
	}

	@Override
	public void loadPage ( String pageName ,String param ) {
		// The address replaces the content of this same WebView: there is no navigation through
		// WebJumpHelper and no back callback.
		mWebPage.getWebView ().loadUrl ( pageOf ( pageName ,param ,false ).getAbsoluteUrl () );
	}

	private PageJumpInfo pageOf ( String pageName ,String params ,boolean newPage ) {
		// A null page name becomes an empty url, which still takes the current mid.
		String url = pageName == null ? "" : pageName;
		String mid = mWebPage.getWebInfo ().getMid ();
		int slash = url.indexOf ( '/' );
		// The check is slash > 0, so a leading "/" keeps the current module. For example,
		// "loan/list.html" gives mid "loan" and url "list.html", while "/list.html" keeps the
		// current mid and url "/list.html".
		if ( slash > 0 ) {
			mid = url.substring ( 0 ,slash );
			url = url.substring ( slash + 1 );
		}
		if ( ! TextUtils.isEmpty ( params ) ) {
			List<NameValuePair> pairList = new ArrayList<NameValuePair> ();
			try {
				JSONObject json = new JSONObject ( params );
				Iterator<String> keys = json.keys ();
				while ( keys.hasNext () ) {
					String key = keys.next ();
					// getString turns numbers and booleans into text, and nested objects are
					// passed as their JSON text.
					pairList.add ( new BasicNameValuePair ( key ,json.getString ( key ) ) );
				}
			} catch ( JSONException e ) {
				// Params that are not a JSON object are logged, and the url is left without a
				// query.
				PALog.w ( TAG ,"params不是一个json对象: " +params );
			}
			if ( ! pairList.isEmpty () ) {
				// Uses "?" or, when a query already exists, "&". For example, "a.html?x=1" with
				// {"y":"2 3"} becomes "a.html?x=1&y=2+3", because URLEncodedUtils uses form
				// encoding.
				url += ( url.indexOf ( '?' ) < 0 ? "?" : "&" ) +URLEncodedUtils.format ( pairList ,"utf-8" );
			}
		}
		return new PageJumpInfo ( mid ,url ,newPage );
	}

	@Override
	public String getPluginName () {
		// Scripts reach this object under this name once it is registered as a JavaScript
		// interface.
		return "Jump";
	}
}
