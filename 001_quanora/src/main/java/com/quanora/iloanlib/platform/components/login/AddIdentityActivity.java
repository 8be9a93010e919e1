/*
 * Collects a customer's name and ID-card number and returns them to the calling activity as a
 * result. The launching intent can prefill the phone, name and ID fields. On confirm, getData
 * validates the input and writes name and id back into that same intent before
 * setResult(RESULT_OK) and finish. Title bar and button colors come from PageUIInfo when set.
 */
package com.quanora.iloanlib.platform.components.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quanora.iloanlib.R;
import com.quanora.iloanlib.api.PageUIInfo;
import com.quanora.iloanlib.platform.activity.PABaseActivity;
import com.quanora.iloanlib.platform.utils.CardValidateUtils;
import com.quanora.iloanlib.platform.view.HeadView;

/**
 * 
 * AddIdentityActivity
 * 
 * Describe： 身份信息录入页面
 * 
 */
public class AddIdentityActivity extends PABaseActivity {

	private EditText nameEt,identityEt;
	private Button confirmBtn;
	private String custName,idNumber;
	private Intent intent;
	private GradientDrawable background;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_identity);
		initViews();
	}

	private void initViews() {
		HeadView headView = (HeadView) findViewById(R.id.headView);
		ImageButton leftImgBtn = (ImageButton)headView.findViewById(R.id.back_btn);
		confirmBtn = (Button)findViewById(R.id.confirm_btn);
		// The cast requires the layout to give the confirm button a GradientDrawable background.
		// The reference is kept so its fill color can be changed below, and it is released in
		// onDestroy.
		background = (GradientDrawable) confirmBtn.getBackground();
		nameEt = (EditText)findViewById(R.id.name_et);
		identityEt = (EditText)findViewById(R.id.identity_et);
		EditText phoneEt = (EditText)findViewById(R.id.phone_et);
		
		intent = getIntent();
		// A missing or empty name or id extra leaves that field as laid out, so a caller can
		// prefill only some of the fields.
		if (intent != null) {
			/*
			 * 注册时带过来的mobile
			 */
			phoneEt.setText(intent.getStringExtra("mobile"));
			
			String preName = intent.getStringExtra("name");
			if (!TextUtils.isEmpty(preName)) {
				nameEt.setText(preName);
			}
			
			String preId = intent.getStringExtra("id");
			if (!TextUtils.isEmpty(preId)) {
				identityEt.setText(preId);
			}
		}
		
		//按钮统一颜色
		String titleBarColor = PageUIInfo.getInstance().getTitleBarColor();
		String buttonColor = PageUIInfo.getInstance().getButtonColor();
		// Color.parseColor throws on a malformed string. Both calls share one try, so a bad title
		// bar color also skips the button color, and both keep their layout defaults.
		try {
			if (!TextUtils.isEmpty(titleBarColor))
				headView.setBackgroundColor(Color.parseColor(titleBarColor));//标题栏背景颜色
			if (!TextUtils.isEmpty(buttonColor)) 
				background.setColor(Color.parseColor(buttonColor));//确认按钮颜色
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		headView.setTitle("身份信息录入");
		leftImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSoftKeyBoard(AddIdentityActivity.this);
				finish();
			}
			
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getData();
				
			}
		});
	}
	
	private void getData(){
		closeSoftKeyBoard(AddIdentityActivity.this);
		custName = nameEt.getText().toString();
		idNumber = identityEt.getText().toString();
		// The checks run in order: empty name, empty ID, then ID format. Each stops at the first
		// failure with a toast, leaving the activity open for correction.
		if(TextUtils.isEmpty(custName)){
			Toast.makeText(this, "您的姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(idNumber)){
			Toast.makeText(this, "您的身份证号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		Boolean isValidate = CardValidateUtils.checkIdcard(idNumber);
		if (!isValidate) {
			Toast.makeText(this, "请输入合法客户身份证号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Writing into the received intent returns the caller's original extras, such as mobile,
		// together with the entered name and id.
		intent.putExtra("name", custName);
		intent.putExtra("id", idNumber);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void closeSoftKeyBoard(Context context) {
		// The window token comes from the focused view, so when nothing has focus nothing is done.
		if (((Activity) context).getCurrentFocus() != null) {
			((InputMethodManager) context
			.getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 点击手机返回键
	 */
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	};
	@Override
	protected void onDestroy() {
		background = null;
		super.onDestroy();
	}

}
