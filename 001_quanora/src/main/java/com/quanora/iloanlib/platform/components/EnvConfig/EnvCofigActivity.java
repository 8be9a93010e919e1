/*
 * Builds a debug screen that lists configuration values and lets a tester change some of them
 * through single-choice dialogs. The rows are tips, the plugin version, resource package versions
 * read from the module database, the online-H5 switch, and the SS_ENV and PAF_ENV environments.
 * onCreate must run initEnvConfig before the list is built, because the rows read their values
 * from PaemConfigMgr and AppGlobal. After a dialog choice the value is saved, then written into
 * the matching entry of defaultItems by updateList, and the adapter redraws it.
 */
package com.quanora.iloanlib.platform.components.EnvConfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.activity.BaseHeaderActiivity;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.quanora.iloanlib.platform.utils.ToastUtil;
import com.quanora.iloanlib.platform.view.HeadView;

import java.util.ArrayList;

public class EnvCofigActivity extends BaseHeaderActiivity{

	private ListView lv;
	private EnvConfigAdapter adapter;
	private ArrayList<ConfigDetailedItem> defaultItems = new ArrayList<ConfigDetailedItem>();
	/**
	 * Sentinel meaning "nothing picked in the open dialog"; -1 is also what getIndexInArray
	 * returns when there is no match.
	 */
	private static int DEFAULT_SELECTED_INDEX= -1;
	/**
	 * Shared by every dialog; showSingleChoiceItems resets it so a pick from an earlier dialog
	 * cannot be confirmed in a later one.
	 */
	private int selectedItemIndex = DEFAULT_SELECTED_INDEX;

	
	private ConfigDetailedItem.onItemClickedListener onH5VersionItemClickedListener;
	private ConfigDetailedItem.onItemClickedListener onOnlineItemClickedListener;
	private ConfigDetailedItem.onItemClickedListener onEnvItemClickedListener;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: PAConfig has to be initialised before initData builds rows from
		// PaemConfigMgr values.
		initEnvConfig();
		initTitleBar();
		initListeners();
		initData();
	}
	
	@Override
	protected int getHeadViewID() {
		return R.id.headView;
	}
	
	
	/**
	 * 初始化PAF配置信息中的一些项
	 */
	private void initEnvConfig(){
		//初始化kepler
		AppGlobal.versionCode = "302";


		Context app = getApplicationContext();
		int configId = 0;
		// The config xml is looked up in the library's own package when resources come from the
		// SDK, otherwise in the host app's package.
		if(IloanLibFactory.selfResources.isSdkResource()){
			configId = IloanLibFactory.selfResources.getIdentifier(PaemConfigMgr.configName, "xml", "com.quanora.iloanlib");
		}else{
			configId = IloanLibFactory.selfResources.getIdentifier(PaemConfigMgr.configName, "xml", getPackageName());
		}
		PAConfig.init(app, IloanLibFactory.selfResources.getResources(), configId);
	}

	
	private void initTitleBar(){
		setHeaderTitle("APP配置信息");
		headView.setRightInvisiable();
		headView.setOnTitleBarClickListener(new HeadView.OnTitleBarClickListener() {
			
			@Override
			public void onClickTitleText() {
				
			}
			
			@Override
			public void onClickRightButton(String callback) {
				
			}
			
			@Override
			public void onClickLeftButton(String callback) {
				finish();
			}
		});
	}

	private void initListeners(){
		// Version rows get a listener with an empty body, so tapping them does nothing.
		onH5VersionItemClickedListener = new ConfigDetailedItem.onItemClickedListener() {
			@Override
			public void onItemClicked(final ConfigDetailedItem item) {
			}
		};

		onOnlineItemClickedListener = new ConfigDetailedItem.onItemClickedListener() {
			@Override
			public void onItemClicked(final ConfigDetailedItem item) {

				// Both editable listeners refuse changes in the production environment and only
				// show a toast.
				if(PaemConfigMgr.isPrdEnv() ){
					ToastUtil.show(EnvCofigActivity.this, "生产环境禁止修改环境配置");
				}else{


					// The current value preselects its row; a value that is neither "true" nor
					// "false" gives -1, so no row is preselected.
					final String[] choices = new String[]{"true", "false"};
					showSingleChoiceItems("亲，请选择是否使用在线资源", choices, getIndexInArray(choices, item.getValue()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String value = choices[which].toString();
							// The toast depends on IS_INIT, but the value is saved either way.
							if(PaemConfigMgr.IS_INIT ){
								ToastUtil.show(EnvCofigActivity.this, "访问在线资源开关设为" + value + "，杀进程重启app后生效");
							}
							PaemConfigMgr.resetOnlineH5(EnvCofigActivity.this, value);
							// This key must equal the name given to the row in addOnlineInfo, or
							// updateList finds nothing to update.
							updateList("是否加载在线H5资源", value );
						}
					});
				}

			}
		};

		onEnvItemClickedListener = new ConfigDetailedItem.onItemClickedListener() {
			@Override
			public void onItemClicked(final ConfigDetailedItem item) {

				final String name = item.getName();
				if(!PaemConfigMgr.isPrdEnv() ){
					// The options come from PaemConfigMgr for this name, and the current config
					// value selects the preselected row.
					final String[] envs = PaemConfigMgr.getEnvironments(name);
					showSingleChoiceItems("亲，请选择" + name + "的环境配置", envs, getIndexInArray(envs, PaemConfigMgr.getConfig(name)), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String value = envs[which].toString();
							if(PaemConfigMgr.IS_INIT){
								ToastUtil.show(EnvCofigActivity.this, "修改" + name + "的环境为" + value + ",杀进程重启app后生效");
							}

							// Only SS_ENV and PAF_ENV are written to kepler_env.preferences; any
							// other name only updates the list row.
							if("SS_ENV".equals(name) ){
								SharedPreferencesUtil.setValue(EnvCofigActivity.this, "kepler_env.preferences" ,"SS_ENV", value);
							}else if("PAF_ENV".equals(name) ){
								SharedPreferencesUtil.setValue(EnvCofigActivity.this, "kepler_env.preferences" ,"PAF_ENV", value);
							}
							updateList(name, value);
						}
					});
				}else{
					ToastUtil.show(EnvCofigActivity.this, "生产环境禁止修改环境配置");
				}
			}
		};

	}


	private void initData(){
		initListView();
	}
	
	private void initListView(){
		lv = (ListView) findViewById(R.id.lv);
		adapter = new EnvConfigAdapter(this);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConfigDetailedItem item = adapter.getItem(position);
				item.onClicked();
			}
		});

		initDefaultItems();
		// The adapter copies the list but shares the item objects, so setValue in updateList still
		// shows up after notifyDataSetChanged.
		adapter.setData(defaultItems);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始化item信息，在此处添加各item信息
	 */
	private void initDefaultItems(){
		// The call order here sets the row order on screen.
		addTips();
		addSDKVersionInfo();
		addVersionInfo();
		addOnlineInfo();

		addEnvInfo();
	}


	private void addTips(){
		addToDefaultItems(new ConfigDetailedItem("提示1：点击在线配置，可访问本地或在线资源") );
		addToDefaultItems(new ConfigDetailedItem("提示2：点击环境配置，可修改对应环境配置") );
	}

	//添加SKD 版本信息
	private void addSDKVersionInfo(){
		addToDefaultItems(new ConfigDetailedItem("开普勒插件版本号", AppGlobal.versionCode + "" ,onH5VersionItemClickedListener) );
	}

	private void addVersionInfo() {
		// A null result adds no version rows; modules with a null or empty mid are skipped.
		ArrayList<ModuleInfo> list = FinanceDBController.getInstance().getModuleDao().queryModule();
		if(list==null) return;
		for (ModuleInfo moduleInfo : list) {
			if(moduleInfo.getMid()!=null && !"".equals(moduleInfo.getMid())){
				addToDefaultItems(new ConfigDetailedItem(moduleInfo.getMid()+"", moduleInfo.getMid()+"资源包版本号", moduleInfo.getVersion(), onH5VersionItemClickedListener));
			}
		}

	}
	//添加online信息
	private void addOnlineInfo() {
		String value = PaemConfigMgr.getConfig("IS_ONLINE_FOR_H5");
		addToDefaultItems(new ConfigDetailedItem("是否加载在线H5资源", value, onOnlineItemClickedListener));
	}

	//添加环境变量
	private void addEnvInfo() {
		//ss环境 SS_ENV
		String ssEnv = PaemConfigMgr.getSsEnv();
		// "SS_ENV" and "PAF_ENV" are the exact names the env listener compares and then passes to
		// updateList.
		addToDefaultItems(new ConfigDetailedItem("SS_ENV", ssEnv, onEnvItemClickedListener));

		String pafEnv = PaemConfigMgr.getPafEnv();
		addToDefaultItems(new ConfigDetailedItem("PAF_ENV", pafEnv, onEnvItemClickedListener));

	}

	private void addToDefaultItems(ConfigDetailedItem item){
		defaultItems.add(item);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_env_config;
	}

	/**
	 * Tapping a row only records its index, and OK forwards that index to the listener. If OK is
	 * pressed without tapping, nothing is forwarded, even when a row was preselected. For example,
	 * with "false" preselected at index 1 and no tap, the listener is not called.
	 */
	public void showSingleChoiceItems(String title, CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener){
		selectedItemIndex = DEFAULT_SELECTED_INDEX;
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(selectedItemIndex != DEFAULT_SELECTED_INDEX && listener != null){
							listener.onClick(dialog, selectedItemIndex);
						}

					}
				})
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedItemIndex = which;
					}
				})
				.setNegativeButton("取消", null)
				.create();
		dialog.show();
	}



	/**
	 * Sets the value on every item whose name equals the key, so duplicate names are all changed;
	 * an empty or null key is ignored.
	 */
	private void updateList(String key, String value) {
		if(TextUtils.isEmpty(key)){
			return ;
		}
		for(ConfigDetailedItem item : defaultItems){
			if(key.equals(item.getName())){
				item.setValue(value);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Linear search that returns -1 for null arguments or no match; for example, {"true","false"}
	 * with "false" returns 1.
	 */
	private int getIndexInArray(String[] items, String item){
		if(items != null && item != null){
			for(int i = 0; i < items.length; ++i){
				if(item.equals(items[i])){
					return i;
				}
			}
		}
		return -1;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
