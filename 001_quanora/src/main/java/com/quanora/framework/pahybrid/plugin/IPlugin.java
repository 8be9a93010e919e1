package com.quanora.framework.pahybrid.plugin;

/**
 * H5 插件: 插件名即页面调用时的 pahybridkit:<插件名>:<方法名>:<参数>
 */
public interface IPlugin {
	public String getPluginName();
}
