/*
 * For each plugin from the factory, exposes it to page scripts under its plugin name and records
 * its class under the same name in a new PluginClassManager.
 */
package com.quanora.framework.pahybrid.plugin.manager;

import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.plugin.IPluginFactory;
import com.quanora.framework.pahybrid.webview.BaseWebView;

/**
 * 把页面的插件注册到WebView, 并登记插件类供Bridge按插件名调用
 */
public class ModuleJsInterfaceManager {

	public static void addJsPlugin(IPluginFactory pluginFactory, BaseWebView baseWebView) {
		PluginClassManager pluginClassManager = new PluginClassManager();
		for (IPlugin plugin : pluginFactory.getPlugins()) {
			baseWebView.addJavascriptInterfaceSafe(plugin, plugin.getPluginName());
			pluginClassManager.addPluginClass(plugin.getPluginName(), plugin.getClass());
		}
	}
}
