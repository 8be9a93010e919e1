/*
 * Process-wide holder for login request fields, all plain strings with no validation of their own.
 * Callers fill it through setters; LoginPolicy reads the customer and location fields to validate
 * them and passes its LoginInfo to the login request. clean nulls every field. Because getInstance
 * returns one shared instance, a clean call empties the data for every holder of that instance.
 */
package com.quanora.iloanlib.api;

public class LoginInfo {
    /**
     * volatile, so a thread that sees a non-null reference in getInstance also sees the fully
     * built object.
     */
    private static volatile LoginInfo loginInfo = null;

    private LoginInfo() {
    }

    public static LoginInfo getInstance() {

        // The first check without the lock avoids synchronizing once the instance exists; the
        // second check inside the lock stops two threads that both saw null from creating two
        // instances.
        if (loginInfo == null) {
            synchronized (LoginInfo.class) {
                if (loginInfo == null) {
                    loginInfo = new LoginInfo();
                }
            }
        }
        return loginInfo;
    }

    /**
     * 客户证件号码
     */
    private String loginId;

    public String getLoginId() {
        // Returns whatever was last set; null before any setter call and after clean.
        return loginId;
    }

    public void setLoginId(String loginId) {
        // No format check here; LoginPolicy.check validates the ID number through
        // CardValidateUtils.
        this.loginId = loginId;
    }

    /**
     * 客户姓名
     */
    private String loginCustName;

    public String getLoginCustName() {
        return loginCustName;
    }

    public void setLoginCustName(String loginCustName) {
        this.loginCustName = loginCustName;
    }

    /**
     * 客户手机号
     */
    private String loginMobile;

    public String getLoginMobile() {
        return loginMobile;
    }

    public void setLoginMobile(String loginMobile) {
        // Stored as given; LoginPolicy.check rejects a value that is empty or not exactly 11
        // characters long.
        this.loginMobile = loginMobile;
    }

    /**
     * 渠道标识 0001
     */
    private String loginChannelId;

    public String getLoginChannelId() {
        return loginChannelId;
    }

    public void setLoginChannelId(String loginChannelId) {
        // Required by LoginPolicy.check and passed to the OTP screen as the "channelId" extra.
        this.loginChannelId = loginChannelId;
    }

    /**
     * 经度
     */
    private String loginLng;

    public String getLoginLng() {
        return loginLng;
    }

    public void setLoginLng(String loginLng) {
        // Kept as text, not a number; LoginPolicy only checks that it is non-empty, as it does for
        // latitude, city and address.
        this.loginLng = loginLng;
    }

    /**
     * 纬度
     */
    private String loginLat;

    public String getLoginLat() {
        return loginLat;
    }

    public void setLoginLat(String loginLat) {
        this.loginLat = loginLat;
    }

    /**
     * 城市
     */
    private String loginCity;

    public String getLoginCity() {
        return loginCity;
    }

    public void setLoginCity(String loginCity) {
        this.loginCity = loginCity;
    }

    /**
     * 地址
     */
    private String loginAddress;

    public String getLoginAddress() {
        return loginAddress;
    }

    public void setLoginAddress(String loginAddress) {
        this.loginAddress = loginAddress;
    }

    /**
     * 终端登陆ID
     */
    private String loginMachineId;

    public String getLoginMachineId() {
        return loginMachineId;
    }

    public void setLoginMachineId(String loginMachineId) {
        // Not checked by LoginPolicy; stored and returned unchanged.
        this.loginMachineId = loginMachineId;
    }

    /**
     * Mac地址
     */
    private String loginMachineSN;

    public String getLoginMachineSN() {
        return loginMachineSN;
    }

    public void setLoginMachineSN(String loginMachineSN) {
        this.loginMachineSN = loginMachineSN;
    }

    /**
     * 手机系统版本号
     */
    private String loginMobileOsVer;

    public String getLoginMobileOsVer() {
        return loginMobileOsVer;
    }

    public void setLoginMobileOsVer(String loginMobileOsVer) {
        this.loginMobileOsVer = loginMobileOsVer;
    }

    /**
     * String 同盾SDK必传参数
     */
    private String loginSdkReturnStr;

    public String getLoginSdkReturnStr() {
        return loginSdkReturnStr;
    }

    public void setLoginSdkReturnStr(String loginSdkReturnStr) {
        // Not checked by LoginPolicy; stored as given.
        this.loginSdkReturnStr = loginSdkReturnStr;
    }

    /**
     * 手机品牌及型号，例如：HUAWEI6620,SAMSUNGSM-G9298
     */
    private String loginMobileBrand;

    public String getLoginMobileBrand() {
        return loginMobileBrand;
    }

    public void setLoginMobileBrand(String loginMobileBrand) {
        this.loginMobileBrand = loginMobileBrand;
    }

    /**
     * 是否为模拟器（0模拟器 	1非模拟器）
     */
    private String loginIsEmulator;

    public String getLoginIsEmulator() {
        return loginIsEmulator;
    }

    public void setLoginIsEmulator(String loginIsEmulator) {
        // Stored as text, so callers pass the flag as a string rather than an int.
        this.loginIsEmulator = loginIsEmulator;
    }

    /**
     * 平台类型（A:Android、W:Wap、I:IOS、P:PC 等）
     */
    private String loginPlatform;

    public String getLoginPlatform() {
        return loginPlatform;
    }

    public void setLoginPlatform(String loginPlatform) {
        this.loginPlatform = loginPlatform;
    }

    /**
     * 当平台类型为A、I、P的时候，传该选项，表示操作系统类型： Android/IOS/Win8/Winxp/Win7 等
     */
    private String loginOs;

    public String getLoginOs() {
        return loginOs;
    }

    public void setLoginOs(String loginOs) {
        this.loginOs = loginOs;
    }

    /**
     * 登录时间戳，格式： yyyymmddhhmiss 例如：20150310115129
     */
    private String loginTimeStamp;

    public String getLoginTimeStamp() {
        return loginTimeStamp;
    }

    public void setLoginTimeStamp(String loginTimeStamp) {
        // No format check is made here, so a value in another pattern is stored unchanged.
        this.loginTimeStamp = loginTimeStamp;
    }

    /**
     * This field and the ones below have no documented format and are only stored and returned.
     */
    private String loginKaipuleVer;

    public String getLoginKaipuleVer() {
        return loginKaipuleVer;
    }

    public void setLoginKaipuleVer(String loginKaipuleVer) {
        this.loginKaipuleVer = loginKaipuleVer;
    }

    private String loginCurVer;

    public String getLoginCurVer() {
        return loginCurVer;
    }

    public void setLoginCurVer(String loginCurVer) {
        this.loginCurVer = loginCurVer;
    }

    private String loginReqkaipule;

    public String getLoginReqkaipule() {
        return loginReqkaipule;
    }

    public void setLoginReqkaipule(String loginReqkaipule) {
        this.loginReqkaipule = loginReqkaipule;
    }

    private String preCreditMsg;

    public String getPreCreditMsg() {
        return preCreditMsg;
    }

    public void setPreCreditMsg(String preCreditMsg) {
        this.preCreditMsg = preCreditMsg;
    }

    private String secondMapping;

    public String getSecondMapping() {
        return secondMapping;
    }

    public void setSecondMapping(String secondMapping) {
        this.secondMapping = secondMapping;
    }

    public void clean() {
        // Sets every field back to null but keeps the shared instance, so getInstance afterwards
        // still returns the same, now empty, object.
        loginId = null;
        loginCustName = null;
        loginMobile = null;
        loginChannelId = null;
        loginLng = null;
        loginLat = null;
        loginCity = null;
        loginAddress = null;
        loginMachineId = null;
        loginMachineSN = null;
        loginMobileOsVer = null;
        loginSdkReturnStr = null;
        loginMobileBrand = null;
        loginIsEmulator = null;
        loginPlatform = null;
        loginOs = null;
        loginTimeStamp = null;
        loginKaipuleVer = null;
        loginCurVer = null;
        loginReqkaipule = null;
        preCreditMsg = null;
        secondMapping = null;
    }
}
