/*
 * Pairs one web page with its module id and a list of the simplified URLs it has shown, which
 * serves as the page's own back history. addUrl appends, removeToUrl trims the list back to a URL,
 * and getTheLastUrl finds the earlier URL a back should land on, skipping the bundled noWifi page.
 */
package com.quanora.framework.pahybrid.webview.manager;

import android.text.TextUtils;

import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.IWebPage;

import java.util.ArrayList;
import java.util.List;

public class WebRecord {
    /**
     * 记录WebPage试图
     */
    public IWebPage webPage;
    /**
     * 模块标识
     */
    public String mid;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof WebRecord) {
            WebRecord r = (WebRecord) o;
            // Equal when both hold the same page instance and equal mids; this record's mid must
            // be non-null.
            return this.webPage == r.webPage && this.mid.equals(r.mid);
        }
        return false;
    }

    /**
     * 管理当前webpage里webview的url
     */
    private List<String> curWebRecords;

    public List<String> getCurWebRecords() {
        return curWebRecords;
    }

    {
        // Created for each instance, so the getter returns a list from construction on.
        curWebRecords = new ArrayList<String>();
    }

    /**
     * 向webpage的历史中添加地址
     *
     * @param url
     */
    public void addUrl(String url) {
        url = UrlUtils.getSimpleUrl(url);
        if (curWebRecords == null || TextUtils.isEmpty(url) || "file:///android_asset/noWifi.html".equals(url)) {
            return;
        }
        // Only consecutive repeats are dropped: adding A, A, B, A yields A, B, A.
        if (curWebRecords.isEmpty() || !curWebRecords.get(curWebRecords.size() - 1).equals(url))
            curWebRecords.add(url);
    }

    /**
     * 向webpage的历史中删除地址
     *
     * @param url
     */
    public void removeToUrl(String url) {
        url = UrlUtils.getSimpleUrl(url);
        if (curWebRecords == null || TextUtils.isEmpty(url)) {
            return;
        }
        // An unknown URL leaves the list as it is; otherwise entries are removed from the end
        // until the last one equals it, so trimming A, B, C, D to B leaves A, B.
        if (!curWebRecords.contains(url)) {
            return;
        }
        for (int i = curWebRecords.size() - 1; i >= 0; i--) {
            if (!curWebRecords.get(i).equals(url)) {
                curWebRecords.remove(i);
            } else {
                break;
            }
        }
    }

    /* 得到上一个webview中的上一个不是首页的页面,首页不包括刷新的首页 */
    public String getTheLastUrl() {
        // Needs at least two entries, and the latest must differ from the page's first-opened URL.
        // It then returns the nearest earlier entry that differs from the latest and is not
        // noWifi; for example, A, B, C with first URL A returns B. In every other case it returns
        // an empty string.
        if (curWebRecords != null && curWebRecords.size() > 1) {
            String url = curWebRecords.get(curWebRecords.size() - 1);
            if (!TextUtils.isEmpty(url) && !url.equals(webPage.getWebInfo().getUrlFirstOpen())) {
                for (int i = curWebRecords.size() - 2; i >= 0; i--) {
                    String lastUrl = curWebRecords.get(i);
                    if (!url.equals(lastUrl) && !"file:///android_asset/noWifi.html".equals(lastUrl)) {
                        return lastUrl;
                    }
                }
            }
        }
        return "";
    }
}
