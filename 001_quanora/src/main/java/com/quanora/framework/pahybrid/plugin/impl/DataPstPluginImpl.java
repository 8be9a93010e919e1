/*
 * Bridges page script to two key-value stores and answers through named JS callbacks. Calls named
 * for global data go to the AppGlobal singleton. Calls named for local data go to the WebCacheDao
 * taken from FinanceDBController when the plugin is built. Each method logs, calls the store, then
 * calls back through the page's web view. The set methods always call back, passing error "001" on
 * failure. The clear and local-remove methods call back only when the store reports success.
 */
package com.quanora.framework.pahybrid.plugin.impl;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.db.WebCacheDao;
import com.quanora.framework.pahybrid.plugin.absPlugins.AbsDataPstPlugin;
import com.quanora.framework.pahybrid.webview.IWebPage;

import org.json.JSONArray;
import org.json.JSONException;

public class DataPstPluginImpl extends AbsDataPstPlugin {
	private final WebCacheDao mWebCacheDao;

	private static final String TAG = "DataPstPluginImpl";

	public DataPstPluginImpl ( IWebPage webPage ) {
		super ( webPage );
		mWebCacheDao = FinanceDBController.getInstance ().getWebCacheDao ();
	}

	@Override
	public void setData ( String key ,String data ,String calback ) {
		PALog.i ( TAG ,"setData name:" +key +" value:" +data +" callback:" +calback );
		boolean isSuccess = AppGlobal.getInstance ().setData ( key ,data );
		if ( isSuccess ) {
			// A null third argument marks success, and the failure branch passes
			// WebViewErrorCode.UNKNOWN, which is "001".
			mWebPage.getWebView ().callJS ( calback ,"" ,null );
		} else {
			mWebPage.getWebView ().callJS ( calback ,"" ,WebViewErrorCode.UNKNOWN );
		}
	}

	@Override
	public void getData ( String key ,String callback ) {
		PALog.i ( TAG ,"getData name:" +key +" callback:" +callback );
		String resultValue = AppGlobal.getInstance ().getData ( key );
		// The looked-up value is passed through unchanged, whatever AppGlobal returns for an
		// unknown key.
		mWebPage.getWebView ().callJS ( callback ,resultValue );
	}

	@Override
	public void removeData ( String key ,String callback ) {
		PALog.i ( TAG ,"removeData name:" +key +" callback:" +callback );
		AppGlobal.getInstance ().removeData ( key );
		mWebPage.getWebView ().callJS ( callback ,"" );
	}

	@Override
	public void clearData ( String callback ) {
		PALog.i ( TAG ,"clearData callback:" +callback );
		// A false result skips the callback, so the page gets no reply on failure.
		if ( AppGlobal.getInstance ().clearData () ) {
			mWebPage.getWebView ().callJS ( callback ,"" );
		}
	}

	@Override
	public void setLocalData ( String key ,String data ,String callback ) {
		PALog.i ( TAG ,"setLocalData name:" +key +" value:" +data +" callback:" +callback );
		boolean isSuccess = mWebCacheDao.updateConfig ( key ,data );
		if ( isSuccess ) {
			mWebPage.getWebView ().callJS ( callback ,"" ,null );
		} else {
			mWebPage.getWebView ().callJS ( callback ,"" ,WebViewErrorCode.UNKNOWN );
		}
	}

	@Override
	public void getLocalData ( String key ,String callback ) {
		PALog.i ( TAG ,"getLocalData name:" +key +" callback:" +callback );
		String resultValue = mWebCacheDao.getConfig ( key );
		mWebPage.getWebView ().callJS ( callback ,resultValue );
	}

	@Override
	public void removeLocalData ( String key ,String callback ) {
		PALog.i ( TAG ,"removeLocalData name:" +key +" callback:" +callback );
		// The callback runs only when the row removal reports true.
		boolean resultValue = mWebCacheDao.removeConfig ( key );
		if ( resultValue ) {
			mWebPage.getWebView ().callJS ( callback ,"" );
		}
	}

	@Override
	public void clearLocalData ( String callback ) {
		PALog.i ( TAG ,"clearLocalData callback:" +callback );
		if ( mWebCacheDao.clear () ) {
			mWebPage.getWebView ().callJS ( callback ,"" );
		}
	}

	@Override
	public void clearAppointData ( String data ,String callback ) {
		PALog.i ( TAG ,"clearAppointData callback:" +callback );
		JSONArray mArray = null;
		// A malformed list logs a warning and returns without invoking the callback.
		try {
			mArray = new JSONArray ( data );
		} catch ( JSONException e ) {
			e.printStackTrace ();
			PALog.w ( TAG ,"clearAppointData传入的data不是一个json数组" );
			return;
		}
		if ( mArray != null ) {
			// An empty list keeps no keys, so the whole local store is cleared through
			// clearLocalData, which calls back on success.
			if ( mArray.length () == 0 ) {
				clearLocalData ( callback );
			} else {
				// The array is copied into a plain String array, for example ["a",1] becomes
				// {"a","1"} through optString. Every local key except these is then removed.
				String [] store = new String [ mArray.length () ];
				for ( int i = 0; i < mArray.length (); i++ ) {
					store [ i ] = mArray.optString ( i );
				}
				if ( mWebCacheDao.removeConfigExcept ( store ) ) {
					mWebPage.getWebView ().callJS ( callback ,"" );
				}
			}
		}
	}

	@Override
	public String getPluginName () {
		// PluginClassManager uses this name as the map key for the class.
		return "DataPst";
	}

}
