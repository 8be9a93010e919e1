/*
 * Lets a page set the title bar; HeadView.onHeader takes the same parameters.
 */
package com.quanora.iloanlib.platform.view;

/**
 * h5设置标题栏
 */
public interface HeaderListener {

	public void onHeader(String title, String isBack, String backCallback, String rightText, String rightIcon,
			String rightCallback, String data);
}
