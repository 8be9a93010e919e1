/*
 * Holds page style settings for the app, an app name plus title-bar and button colours as strings,
 * in one lazily created shared instance. Callers fill it through setters and reset it with clean.
 */
package com.quanora.iloanlib.api;

/**
 * app的页面样式配置信息类
 */
public class PageUIInfo {

	/**
	 * 单例模式变量
	 */
	private volatile static  PageUIInfo pageUIInfo = null;
	
	/**
	 * app的名称
	 */
	private String proName; //app的名称

	/**
	 * 标题栏颜色
	 */
	private String titleBarColor;
	
	/**
	 * 标题栏按钮颜色
	 */
	private String buttonColor;

	/**
	 * 私有构造方法
	 */
	private PageUIInfo(){};
	
	/**
	 * 获取单例
	 */
	public static PageUIInfo getInstance() {
		// The volatile field and the second null test inside the lock keep racing threads from
		// creating two instances.
		if(pageUIInfo == null){
			synchronized(PageUIInfo.class){
				if(pageUIInfo == null){
					pageUIInfo = new PageUIInfo();
				}
			}
		}
		return pageUIInfo;
	}
	
	public String getProName() {
		return proName;
	}

	public void setProName(String proName) {
		this.proName = proName;
	}

	public String getTitleBarColor() {
		return titleBarColor;
	}

	public void setTitleBarColor(String titleBarColor) {
		this.titleBarColor = titleBarColor;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(String buttonColor) {
		this.buttonColor = buttonColor;
	}

	public void clean() {
		// Empties the values but keeps the instance, so getInstance still returns the same object.
		proName = null;
		titleBarColor = null;
		buttonColor = null;
	}
}
