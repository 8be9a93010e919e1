/*
 * Lets web pages control a native header: hiding or showing it, and setting its title, button
 * texts, right icon and per-button URLs, plus reaching the hosting activity.
 */
package com.quanora.iloanlib.platform.view;

import com.quanora.iloanlib.platform.activity.BaseWebActivity;

public interface IHeader {

	public void hideHeader();
	
	public void showHeader();
	
	/**
	 * h5调用native，传递header相关的参数
	 * @param title
	 * @param isShowRightBtn
	 * @param rightBtnText
	 */
	public void onHeader(String title, boolean isShowRightBtn, String leftBtnText, String rightBtnText, String rightBtnIcon, String leftBtnJsonUrl, String rightBtnJsonUrl);

	public BaseWebActivity getBaseWebActivity();
	
}
