/*
 * Names a target page by module mid and url, and turns them into a full address with
 * UrlUtils.computePath. Only the back callback can change after construction.
 */
package com.quanora.framework.pahybrid.entity;

import com.quanora.framework.pahybrid.utils.UrlUtils;

/**
 * 页面跳转目标：模块 mid 中的 url（相对或完整地址）
 */
public class PageJumpInfo {
    private String mid;
    private String url;
    private String title;
    private boolean openWithNewPage;
    private String onBackCallback;

    public PageJumpInfo(String mid, String url) {
        // Defaults to opening in the current page rather than a new one.
        this(mid, url, false);
    }

    public PageJumpInfo(String mid, String url, boolean openWithNewPage) {
        this.mid = mid;
        this.url = url;
        this.openWithNewPage = openWithNewPage;
    }

    public String getMid() {
        return mid;
    }

    public String getRelativeUrl() {
        return url;
    }

    /**
     * Computed again on every call. getRelativeUrl returns the stored url unchanged, even when it
     * is already a full address.
     */
    public String getAbsoluteUrl() {
        return UrlUtils.computePath(mid, url);
    }

    public String getTitle() {
        return title;
    }

    public boolean isOpenWithNewPage() {
        return openWithNewPage;
    }

    public String getOnBackCallback() {
        return onBackCallback;
    }

    public void setOnBackCallback(String onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
