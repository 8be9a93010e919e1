/*
 * Builds the hybrid-page plugin set for one web activity. The constructor creates eight plugins,
 * each bound to the given activity. It then indexes their classes by plugin name, which the hybrid
 * framework reads through getPluginClass.
 */
package com.quanora.iloanlib.platform.plugins.pahybrid;

import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.plugin.IPluginFactory;
import com.quanora.framework.pahybrid.plugin.impl.DataPstPluginImpl;
import com.quanora.framework.pahybrid.plugin.impl.HttpPluginImpl;
import com.quanora.framework.pahybrid.plugin.impl.JumpPluginImpl;
import com.quanora.iloanlib.platform.activity.BaseWebActivity;
import com.quanora.iloanlib.platform.plugins.business.AppInfo;
import com.quanora.iloanlib.platform.plugins.business.PageUI;
import com.quanora.iloanlib.platform.plugins.business.Phone;
import com.quanora.iloanlib.platform.plugins.business.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 页面的插件: 每个页面创建一份, 插件持有该页面
 */
public class IloanPluginFactory implements IPluginFactory {

	private List<IPlugin> plugins = new ArrayList<IPlugin>();
	private Map<String, Class<?>> pluginClass = new HashMap<String, Class<?>>();

	public IloanPluginFactory(BaseWebActivity activity) {
		plugins.add(new DataPstPluginImpl(activity));
		plugins.add(new HttpPluginImpl(activity));
		plugins.add(new JumpPluginImpl(activity));
		plugins.add(new OuterCommonPluginImpl(activity));
		plugins.add(new AppInfo(activity));
		plugins.add(new PageUI(activity));
		plugins.add(new UserInfo(activity));
		plugins.add(new Phone(activity));
		// The map is filled after the list is complete. If two plugins report the same name, the
		// later one's class replaces the earlier one in the map, while both stay in the list.
		for (IPlugin plugin : plugins) {
			pluginClass.put(plugin.getPluginName(), plugin.getClass());
		}
	}

	@Override
	public List<IPlugin> getPlugins() {
		// Returns the live list, not a copy, so a change made through it is seen by every later
		// caller.
		return plugins;
	}

	@Override
	public Map<String, Class<?>> getPluginClass() {
		return pluginClass;
	}
}
