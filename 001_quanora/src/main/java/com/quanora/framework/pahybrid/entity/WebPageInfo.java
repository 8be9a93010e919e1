/*
 * Mutable bean for one web page's state, with a getter and setter per field, no validation, and
 * every field starting null.
 */
package com.quanora.framework.pahybrid.entity;

/**
 * 一个 Web 页面的状态：所属模块、跳转地址、显示中的地址、首次打开的地址、返回时的 JS 回调
 */
public class WebPageInfo {
    /**
     * JumpPluginImpl compares this with a jump target's mid to choose between an in-module jump
     * and a cross-module jump.
     */
    private String mid;
    /**
     * JumpPluginImpl.back passes this value to WebJumpHelper.cacheReferAndData as the page being
     * left.
     */
    private String urlForJump;
    private String urlShowing;
    private String urlFirstOpen;
    private String onBackCallback;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUrlForJump() {
        return urlForJump;
    }

    public void setUrlForJump(String urlForJump) {
        this.urlForJump = urlForJump;
    }

    public String getUrlShowing() {
        return urlShowing;
    }

    public void setUrlShowing(String urlShowing) {
        this.urlShowing = urlShowing;
    }

    public String getUrlFirstOpen() {
        return urlFirstOpen;
    }

    public void setUrlFirstOpen(String urlFirstOpen) {
        this.urlFirstOpen = urlFirstOpen;
    }

    public String getOnBackCallback() {
        return onBackCallback;
    }

    public void setOnBackCallback(String onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
