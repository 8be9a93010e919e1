/*
 * Gives the logged-in user from the in-memory LoginManager singleton, so the result is null before
 * login and after clearLoginData.
 */
package com.quanora.iloanlib.platform.utils;

import android.content.Context;

import com.quanora.iloanlib.platform.components.login.dto.UserDTO;

/**
 * 读取登录后保存的用户信息
 */
public class ReadWriteUtils {

	/**
	 * 登录成功后用户保存在LoginManager中；未登录时返回null
	 */
	public static UserDTO readDataToConfig(Context context) {
		return LoginManager.getInstance().getLoginUser();
	}
}
