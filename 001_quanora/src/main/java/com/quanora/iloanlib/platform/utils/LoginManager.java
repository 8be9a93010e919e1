/*
 * Holds the login state for the whole process in one lazily created instance: the logged-in user
 * plus the location and source strings that the host passed in. getInstance uses double-checked
 * locking on a volatile field, so concurrent first calls still produce a single object. The fields
 * themselves are plain and unsynchronized. clearLoginData nulls all six fields, after which
 * getLoginUser returns null.
 */
package com.quanora.iloanlib.platform.utils;

import com.quanora.iloanlib.platform.components.login.dto.UserDTO;

/**
 * 登录状态管理: the logged-in user and the location/source the host passed at login.
 */
public class LoginManager {

	/**
	 * Volatile, so a thread that reads this outside the lock sees either null or a fully
	 * constructed instance.
	 */
	private static volatile LoginManager instance = null;

	private UserDTO loginUser;
	private String lng;
	private String lat;
	private String city;
	private String address;
	private String source;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		if (instance == null) {
			synchronized (LoginManager.class) {
				// Checked again under the lock because a thread that was waiting on it may find
				// the instance already created by the thread ahead of it.
				if (instance == null) {
					instance = new LoginManager();
				}
			}
		}
		return instance;
	}

	public UserDTO getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(UserDTO loginUser) {
		this.loginUser = loginUser;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * 退出时清除登录数据: the user (so getLoginUser is null, i.e. logged out) and the location.
	 */
	public void clearLoginData() {
		loginUser = null;
		lng = null;
		lat = null;
		city = null;
		address = null;
		source = null;
	}
}
