/*
 * Generic screen that hosts a module page. initView creates the plugin factory and an IloanWebView
 * inside web_container. onCreate then sets the header title and loads the address built from the
 * module id and the url extra.
 */
package com.quanora.iloanlib.platform.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.quanora.framework.pahybrid.plugin.IPluginFactory;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.plugins.pahybrid.IloanPluginFactory;
import com.quanora.iloanlib.platform.web.IloanWebView;

/**
 * 打开模块页面的通用H5页: extras url(模块内相对地址或网址)、mid(模块)、title(标题)
 */
public class WebActivity extends BaseWebActivity {

	private IPluginFactory pluginFactory;

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_web;
	}

	@Override
	protected int getHeadViewID() {
		return R.id.headView;
	}

	@Override
	protected void initView() {
		super.initView();
		pluginFactory = new IloanPluginFactory(this);
		mWebView = new IloanWebView(this);
		((ViewGroup) findViewById(R.id.web_container)).addView(mWebView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra leaves url null for computePath.
		url = getIntent().getStringExtra("url");
		setHeaderTitle(getIntent().getStringExtra("title"));
		// mWebView exists here only because super.onCreate has already run initView.
		mWebView.loadUrl(UrlUtils.computePath(getModuleId(), url));
	}

	@Override
	public IPluginFactory getPluginFactory() {
		return pluginFactory;
	}
}
