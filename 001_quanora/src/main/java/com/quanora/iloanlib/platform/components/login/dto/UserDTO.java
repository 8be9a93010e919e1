/*
 * Holds the logged-in user's details as plain text, one private String per reply key with a public
 * getter and setter and no logic of its own. Nothing is checked or converted: a setter stores
 * whatever reference it is given, null included, and a getter returns exactly what was last set,
 * or null if that key never arrived.
 */
package com.quanora.iloanlib.platform.components.login.dto;

/**
 * 登录用户信息. Filled from the login reply's "data" object: each key calls set<Key>(String)
 * (JSONUtils/CommonUtil.jsonToObject), so a key without a setter here is skipped.
 */
public class UserDTO {

	/**
	 * No field is parsed or checked, even where the content looks like a count, a flag or a date
	 * (msgCnt, isNew, pointsSwitch, sysDate). The reply's string is stored as it came, so callers
	 * compare or parse these values themselves and must allow for null.
	 */
	private String custName;
	private String account;
	private String msgCnt;
	private String token;
	private String custId;
	private String mobile;
	private String city;
	private String cityName;
	private String sysDate;
	private String ad;
	private String paPayToken;
	private String platform;
	private String accountId;
	private String mark;
	private String id;
	private String pointsSwitch;
	private String isOrangebankCust;
	private String invitationCode;
	private String isNew;
	private String machineId;
	private String version;
	private String machineSN;
	/**
	 * The underscore is kept in getChannel_code and setChannel_code, so the setter name still
	 * follows the set<Key> pattern for a reply key spelled channel_code.
	 */
	private String channel_code;

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getMsgCnt() {
		return msgCnt;
	}

	public void setMsgCnt(String msgCnt) {
		this.msgCnt = msgCnt;
	}

	/**
	 * Returns null until a reply carrying a token key has been applied to this object. Code that
	 * sends the token on should expect that case.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getSysDate() {
		return sysDate;
	}

	public void setSysDate(String sysDate) {
		this.sysDate = sysDate;
	}

	public String getAd() {
		return ad;
	}

	public void setAd(String ad) {
		this.ad = ad;
	}

	public String getPaPayToken() {
		return paPayToken;
	}

	public void setPaPayToken(String paPayToken) {
		this.paPayToken = paPayToken;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	/**
	 * id, custId and accountId are three separate fields, each filled from its own key. None of
	 * them is derived from another.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPointsSwitch() {
		return pointsSwitch;
	}

	public void setPointsSwitch(String pointsSwitch) {
		this.pointsSwitch = pointsSwitch;
	}

	public String getIsOrangebankCust() {
		return isOrangebankCust;
	}

	public void setIsOrangebankCust(String isOrangebankCust) {
		this.isOrangebankCust = isOrangebankCust;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMachineSN() {
		return machineSN;
	}

	public void setMachineSN(String machineSN) {
		this.machineSN = machineSN;
	}

	public String getChannel_code() {
		return channel_code;
	}

	public void setChannel_code(String channel_code) {
		this.channel_code = channel_code;
	}
}
