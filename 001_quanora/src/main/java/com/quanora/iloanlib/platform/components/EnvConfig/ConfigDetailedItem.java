/*
 * One row of a settings list: a tip row has only red text, while a config row has an optional id,
 * a name, an editable value and a click listener.
 */
package com.quanora.iloanlib.platform.components.EnvConfig;

import android.graphics.Color;
import android.widget.TextView;

/**
 * 配置页的一行：提示行只有文字，配置行有名称、值和点击监听
 */
public class ConfigDetailedItem {

	private String id;
	private String name;
	private String value;
	private boolean isTip = false;
	private onItemClickedListener listener;

	/**
	 * 提示行
	 */
	public ConfigDetailedItem(String tip){
		// A tip row gets an empty value and no listener, so clicks on it do nothing.
		this.name = tip;
		this.value = "";
		this.isTip = true;
	}

	public ConfigDetailedItem(String name, String value, onItemClickedListener l){
		// The id defaults to null.
		this(null, name, value, l);
	}

	public ConfigDetailedItem(String id, String name, String value, onItemClickedListener l){
		this.id = id;
		this.name = name;
		this.value = value;
		this.listener = l;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 点击时交给构造时传入的监听，提示行没有监听
	 */
	public void onClicked(){
		if(listener != null){
			listener.onItemClicked(this);
		}
	}

	/**
	 * 提示行用红色文字显示
	 */
	public void onInitItemView(TextView nameView, TextView valueView){
		// Only tip rows are recoloured; other rows leave both views as they are.
		if(isTip){
			nameView.setTextColor(Color.RED);
		}
	}

	public interface onItemClickedListener{
		void onItemClicked(ConfigDetailedItem item);
	}
}
