/*
 * Declares what a verification-code check screen must offer its caller: reading and filling the
 * code field, toggling and relabelling the two buttons, showing or dismissing the register dialog,
 * and navigating away.
 */
package com.quanora.iloanlib.platform.components.login.view;

import android.content.Context;

import com.quanora.iloanlib.platform.mvp.views.IView;

public interface OTP2CheckView extends IView {

	public String getVerificationCodeEditorText();

	public void setVerificationCodeEditorText(String verificationCode);

	public void setRegisterBtnEnable(boolean enable);
	
	public void setFreeGetVerificationCodeBtneNable(boolean enable);
	
	public void setFreeGetVerificationCodeBtnText(String text);
	
	public void showRegisterSuccessDialog();
	public void dimissRegisterDialog();
	public void jumpToActivity(Context ctx);
}
