/*
 * UI hooks for a web page. They report script imports as CODE_SUCCESS or CODE_FAIL, change keyed
 * text and visibility, mark loading, and pass page data.
 */
package com.quanora.framework.pahybrid.listener;

public interface NativeJSUIListener {
	public static final int CODE_SUCCESS = 0; // 成功
    public static final int CODE_FAIL = 1; // 失败
    
	void onImportJavaScript(int code, String urlString);
	boolean setText(String key, String value);
	boolean show(String key);
	boolean hide(String key);
	boolean loadingBegin();
	boolean loadingFinish();
	void onPageData(String name,String json);
}
