/*
 * Backs the settings ListView with ConfigDetailedItem rows and reuses inflated rows through a
 * holder kept as the view tag. setData copies the list, so adding to or removing from the caller's
 * list later does not change the rows. The item objects are shared, though, so value changes
 * appear after notifyDataSetChanged.
 */
package com.quanora.iloanlib.platform.components.EnvConfig;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanora.iloanlib.R;

import java.util.ArrayList;
import java.util.List;

public class EnvConfigAdapter extends BaseAdapter {
	
	private Activity activity;
	private List<ConfigDetailedItem> data;
	
	
	public EnvConfigAdapter(Activity activity){
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// data stays null until setData, and the list shows no rows until then.
		return data == null ? 0 : data.size();
	}

	@Override
	public ConfigDetailedItem getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the activity finds items by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResourceHolder holder;
		// A recycled view is reused only if it carries this adapter's holder; otherwise a new row
		// is inflated.
		if((null != convertView) && (convertView.getTag() instanceof ResourceHolder)){
			holder = (ResourceHolder) convertView.getTag();
		}else{
			holder = new ResourceHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.activity_env_config_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.value = (TextView) convertView.findViewById(R.id.value_tv);
			convertView.setTag(holder);
		}
		ConfigDetailedItem detailedItem = data.get(position);
		holder.name.setText(detailedItem.getName());
		holder.value.setText(detailedItem.getValue());
		// Colours are reset to black on every bind, so a colour that onInitItemView set for one
		// item does not stay on a recycled view.
		holder.name.setTextColor(Color.BLACK);
		holder.value.setTextColor(Color.BLACK);

		
		detailedItem.onInitItemView(holder.name, holder.value);
		return convertView;
	}
	
	
	private class ResourceHolder {
		TextView name;
		TextView value;
	}

	
	public void setData(List<ConfigDetailedItem> data){
		this.data = new ArrayList<ConfigDetailedItem>(data);
	}
	/**
	 * Does nothing before setData, since there is no list yet to append to.
	 */
	public void addData(List<ConfigDetailedItem> data){
		if(this.data != null && data != null){
			this.data.addAll(data);
		}
	}
	
}
