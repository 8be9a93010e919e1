package com.quanora.iloanlib.platform.components.home.view;

import com.quanora.iloanlib.platform.mvp.views.IView;

/**
 * ILoanHomeView for MVP
 * 
 * 
 */
public interface ILoanHomeView extends IView {
	/*
	 * 点击标题栏左侧按钮
	 */
	void onClickHeaderLeft(String url);
	/*
	 * 点击标题栏右侧按钮
	 */
	void onClickHeaderRight(String url);
	/*
	 * 点击标题栏中间标题
	 */
	void onCLickHeaderMiddle();
}
