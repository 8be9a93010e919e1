package com.quanora.iloanlib.platform.components;

import android.os.Bundle;

import com.quanora.framework.pahybrid.PAHappy;
import com.quanora.iloanlib.platform.activity.WebActivity;
import com.quanora.iloanlib.platform.components.home.presenter.ILoanHomePresenter;
import com.quanora.iloanlib.platform.components.home.view.ILoanHomeView;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.MaliceAppUploadThread;
import com.quanora.iloanlib.platform.utils.ToastUtil;

/**
 * 首页: shows the home module's page (PAHappy.getHomeModuleId()) under the header. Header taps go
 * through ILoanHomePresenter: left/right to the page's callbacks (or back), four title taps within
 * 2 s to the version dialog.
 */
public class IloanHomeActivity extends WebActivity implements ILoanHomeView {

	/** 模块入口页 */
	private static final String HOME_PAGE = "index.html";

	private ILoanHomePresenter mPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The home module's entry page is opened as a WebActivity page.
		getIntent().putExtra("mid", PAHappy.getInstance().getHomeModuleId());
		getIntent().putExtra("url", HOME_PAGE);
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return; // re-created by the system: PABaseActivity has closed the SDK screens
		}
		// The presenter is a singleton bound to the screen that first asks for it: bind it to this
		// one (IloanLibFactory.exit drops it when the SDK is left).
		ILoanHomePresenter.clearInfo();
		mPresenter = ILoanHomePresenter.getInstance(this, this);
		headView.setOnTitleBarClickListener(mPresenter);
		// 登录后上传恶意应用信息
		new MaliceAppUploadThread(this).start();
	}

	/**
	 * H5's onHeader gives the header back to this activity; title taps still count for the
	 * version dialog.
	 */
	@Override
	public void onClickTitleText() {
		mPresenter.showVersion();
	}

	@Override
	public void onClickHeaderLeft(String url) {
		onClickLeftButton(url);
	}

	@Override
	public void onClickHeaderRight(String url) {
		onClickRightButton(url);
	}

	@Override
	public void onCLickHeaderMiddle() {
		mPresenter.showVersion();
	}

	@Override
	public void showToast(String info) {
		ToastUtil.show(this, info);
	}

	/**
	 * @param show true shows info in the notice dialog, false closes that dialog
	 */
	@Override
	public void showDialog(boolean show, String info) {
		if (show) {
			CommonUtil.showInfoDialog(this, info, "", "");
		} else if (CommonUtil.dialog != null) {
			CommonUtil.dialog.dismiss();
			CommonUtil.dialog = null;
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}
}
