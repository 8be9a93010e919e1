/*
 * Keeps one static map from plugin name to plugin class, shared by every instance, and builds
 * plugins from it by reflection. The list-taking getPluginClassMap fills the map only while it is
 * null or empty. It constructs each class with a single null argument to read its name. Later
 * calls return the existing map and ignore the list. createObject looks up a class by name and
 * invokes its Activity constructor with the page's activity.
 */
package com.quanora.framework.pahybrid.plugin.manager;

import android.app.Activity;

import org.joor.Reflect;
import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.webview.BaseWebView;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginClassManager {

	private static Map<String,Class<?>> pluginClassesMap;

	public void addPluginClass (String name,Class<?> mClass){
		// An empty map is replaced by a fresh one before the put.
		if((pluginClassesMap == null) ||  (pluginClassesMap.size() == 0)){
			pluginClassesMap = new HashMap<String, Class<?>>();
		}
		pluginClassesMap.put(name, mClass);
	}

	public static Map<String,Class<?>> getPluginClassMap(){
		return pluginClassesMap;
	}
	public static Map<String,Class<?>> getPluginClassMap(List<Class<?>> pluginClassList){
		if((pluginClassesMap == null) ||  (pluginClassesMap.size() == 0)){
			pluginClassesMap = new HashMap<String,Class<?>>();
			for ( Class<?> mClass : pluginClassList ) {
				IPlugin plugin  =  Reflect.on(mClass).create(null).get();
				pluginClassesMap.put(plugin.getPluginName(), mClass);
			}
		}
		return pluginClassesMap;
	}

	public static Class<?> getPluginClass(String name){
		return pluginClassesMap.get(name);
	}

	public Map<String, Class<?>> getPluginClassesMap() {
		return pluginClassesMap;
	}

	public Object createObject ( BaseWebView baseWebView,String pluginName) {
		Object plugin = null;
		Class<?> pluginClass = getPluginClass(pluginName);

		// An unknown plugin name yields null.
		if(pluginClass == null){
			return null;
		}
		try {
			Constructor<?> constructor = pluginClass.getConstructor ( Activity.class );

			plugin = constructor.newInstance (
					new Object[]{baseWebView.getWebPage ().getActivity ()}
			);
		} catch ( Exception e ) {
			e.printStackTrace ();
		}
		return plugin;
	}
}
