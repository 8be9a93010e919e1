/*
 * Acts as one process-wide presenter for the home screen. It forwards title-bar clicks from
 * HeadView to the ILoanHomeView, and after repeated title taps it builds a dialog listing module
 * versions. getInstance must run before any click callback arrives. clearInfo drops the view, the
 * Context and the instance, so the next getInstance builds a fresh presenter with new arguments.
 */
package com.quanora.iloanlib.platform.components.home.presenter;

import android.content.Context;
import android.os.Handler;

import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.db.ModuleDao;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.iloanlib.platform.components.home.model.ILoanHomeModel;
import com.quanora.iloanlib.platform.components.home.view.ILoanHomeView;
import com.quanora.iloanlib.platform.mvp.presenters.IPresenter;
import com.quanora.iloanlib.platform.utils.PAConfigUtil;
import com.quanora.iloanlib.platform.view.HeadView;

import java.util.ArrayList;

public class ILoanHomePresenter implements IPresenter, HeadView.OnTitleBarClickListener {
	private static ILoanHomePresenter sILoanHomePresenter;
	private ILoanHomeView mILoanHomeView;
	private ILoanHomeModel mILoanHomeModel;

	private Context mContext;
	private int clickBackKeyBoardTimes = 0;
	private long back_key_time = 0;
	/**
	 * Counts title taps since the last reset; it goes back to zero when max_click_times is reached
	 * or when a delayed reset runs.
	 */
	private int click_title_times = 0;
	private int max_click_times = 4;// 连续点击标题的次数
	/*
	 * 清除数据
	 */
	public static void clearInfo() {
		// The fields are nulled before the static is cleared, so a caller still holding the old
		// instance no longer reaches the view or the Context.
		if (sILoanHomePresenter != null) {
			if (sILoanHomePresenter.mContext != null) {
				sILoanHomePresenter.mContext = null;
			}
			if (sILoanHomePresenter.mILoanHomeView != null) {
				sILoanHomePresenter.mILoanHomeView = null;
			}
		}
		sILoanHomePresenter = null;
	}

	private ILoanHomePresenter(Context mContext, ILoanHomeView view) {
		this.mContext = mContext;
		this.mILoanHomeView = view;
		this.mILoanHomeModel = new ILoanHomeModel();
	}

	/*
	 * 获取单例
	 */
	public static ILoanHomePresenter getInstance(Context mContext,
			ILoanHomeView view) {
		// Later calls return the existing instance and ignore their arguments, so a new view or
		// Context is only used after clearInfo.
		if (sILoanHomePresenter == null) {
			synchronized (ILoanHomePresenter.class) {
				if (sILoanHomePresenter == null) {
					sILoanHomePresenter = new ILoanHomePresenter(mContext, view);
					return sILoanHomePresenter;
				}
			}
		}
		return sILoanHomePresenter;
	}

	@Override
	public void onClickLeftButton(String callback) {
		mILoanHomeView.onClickHeaderLeft(callback);
	}

	@Override
	public void onClickRightButton(String callback) {
		mILoanHomeView.onClickHeaderRight(callback);
	}

	@Override
	public void onClickTitleText() {
		mILoanHomeView.onCLickHeaderMiddle();
	}

	public void showVersion(){
		// Every tap posts its own reset two seconds later, so the dialog opens only when four taps
		// land within two seconds of the first. Taps at 0, 0.5, 1.0 and 1.5 s open it, but a reset
		// at 2 s wipes a slower series. new Handler() binds to the calling thread's Looper, so
		// this must run on a thread that has one, such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				click_title_times = 0;
			}
		}, 2000);// 规定在2秒内
		
		click_title_times++;
		
		if(click_title_times==max_click_times){
			
			click_title_times = 0;
			
			// The dialog text has one line per stored module with its id and version, followed by
			// the online-package flag and the SS_ENV config value.
			ModuleDao moduleDao = new ModuleDao(mContext, new Handler());
			
			StringBuilder sb = new StringBuilder();
			
			ArrayList<ModuleInfo> list = moduleDao.queryModule();
			
			for (ModuleInfo moduleInfo : list) {
				sb.append(moduleInfo.getMid()+"版本号： "+moduleInfo.getVersion()+"\r\n");
			}
			
			if(PAConfigUtil.isOnlineForH5()){
				sb.append("是否访问在线包： Yes");
			}else{
				sb.append("是否访问在线包： No");
			}
			
			sb.append("\r\n当前环境："+PAConfig.getConfig("SS_ENV"));
			
			mILoanHomeView.showDialog(true, sb.toString());
		}
	}
}
