/*
 * Base for web plugins that keeps the hosting BaseWebActivity, passed to AbsBasePlugin and also
 * held here, plus a callback string that getCallback exposes and only subclasses or this package
 * can set.
 */
package com.quanora.iloanlib.platform.plugins.pahybrid;

import com.quanora.framework.pahybrid.plugin.absPlugins.AbsBasePlugin;
import com.quanora.iloanlib.platform.activity.BaseWebActivity;

public abstract class BusinessBasePlugin extends AbsBasePlugin {
	protected BaseWebActivity activity;
	protected String mCallback;
	
	public BusinessBasePlugin(BaseWebActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	public String getCallback() {
		return mCallback;
	}
	protected void setCallback(String callback) {
		this.mCallback = callback;
	}
	
	/**
	 * True when the activity is null or finishing, so subclasses can skip UI work.
	 */
	protected boolean isFinishing() {
		boolean flag = false;
		if (activity == null) {
			flag = true;			
		}
		if (activity !=null && activity.isFinishing()) {
			flag = true;
		}
		return flag;
	}
}
