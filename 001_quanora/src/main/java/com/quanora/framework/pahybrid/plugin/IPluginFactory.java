/*
 * Contract for a source of plugin instances and of plugin classes keyed by name.
 */
package com.quanora.framework.pahybrid.plugin;

import java.util.List;
import java.util.Map;

public interface IPluginFactory {
	public List<IPlugin> getPlugins();
	public Map<String, Class<?>> getPluginClass();
}
