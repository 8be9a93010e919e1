/*
 * Keeps a stack of open web pages, one WebRecord per page with the newest last, in a static list
 * behind a lazily created singleton. Accessors read the top record's WebInfo and return empty
 * strings when the stack is empty. getBackSteps turns a target module id and an optional URL into
 * a BackAction: how many top pages to close and how many history steps the next page should go
 * back. It finds these by scanning records from the top and each WebView's back-forward list.
 * Other helpers measure steps and URLs directly from a WebView's history.
 */
package com.quanora.framework.pahybrid.webview.manager;

import android.text.TextUtils;
import android.webkit.WebBackForwardList;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.entity.BackAction;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.IWebPage;
import com.quanora.framework.pahybrid.webview.IWebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebManager implements Serializable {
    private final String TAG = WebManager.class.getSimpleName();
    /**
     * Static, so every caller shares one stack; index size - 1 is the top page.
     */
    private static List<WebRecord> records = new ArrayList<WebRecord>();
    private String currModeName;

    public String getCurrModeName() {
        return currModeName;
    }

    public void setCurrModeName(String currModeName) {
        this.currModeName = currModeName;
    }

    public WebRecord getTopRecord() {
        if (records == null || records.isEmpty()) {
            return null;
        }
        return records.get(records.size() - 1);
    }

    public IWebPage getTopWebPage() {
        WebRecord record = getTopRecord();
        return record == null ? null : record.webPage;
    }

    public String getTopUrl() {
        IWebPage web = getTopWebPage();
        return web == null ? "" : web.getWebInfo().getUrlForJump();
    }

    public String getShowingUrl() {
        IWebPage web = getTopWebPage();
        return web == null ? "" : web.getWebInfo().getUrlShowing();
    }

    public void setTopUrl(String url) {
        IWebPage web = getTopWebPage();
        if (web != null) {
            web.getWebInfo().setUrlForJump(url);
        }
    }

    public String getTopMid() {
        IWebPage web = getTopWebPage();
        return web == null ? "" : web.getWebInfo().getMid();
    }

    public List<WebRecord> getRecords() {
        return records;
    }

    public void addRecord(IWebPage webPage) {
        WebRecord record = new WebRecord();
        record.webPage = webPage;
        // mid is copied when the page is registered; a later reassignment of the page's WebInfo
        // mid does not change the record.
        record.mid = webPage.getWebInfo().getMid();
        records.add(record);
    }

    public void removeRecord(IWebPage baseWebActivity) {
        // Matches by page identity, not by equals.
        for (WebRecord r : records) {
            if (r.webPage == baseWebActivity) {
                // Drops the page reference and its URL history before removing the entry.
                r.webPage = null;
                if (r.getCurWebRecords() != null) {
                    r.getCurWebRecords().clear();
                }
                int index = records.indexOf(r);
                records.remove(index);
                // Stopping right after the removal keeps the for-each loop from advancing over a
                // list it just changed, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    public void removeTopRecords(int num) {
        PALog.i(TAG, "关闭" + num + "个WebPage");
        // Zero or negative counts close nothing.
        if (num > 0) {
            int size = records.size();
            if (num >= size) {
                PALog.i(TAG, "关闭全部WebPage");
                // Closing everything iterates over a copy, so the loop stays valid if close()
                // changes the shared list.
                for (WebRecord r : new ArrayList<WebRecord>(records)) {
                    IWebPage webPage = r.webPage;
                    webPage.close();
                }
            } else {
                // Otherwise the entry at index size - num is looked up and closed on each of the
                // num passes; with size 5 and num 2, index 3 is read on both passes.
                int indexToFinish = size - num;
                for (int i = 1; i <= num; i++) {
                    IWebPage webPage = records.get(indexToFinish).webPage;
                    webPage.close();
                }
            }
        }
    }

    /* 在指定mid及url的情况下找到返回的步数 */
    public BackAction getBackSteps(String mid, String url) {
        BackAction stepInfo = null;
        // An empty mid means the current top module.
        if (TextUtils.isEmpty(mid)) {
            mid = getTopMid();
        }
        PALog.i(TAG, "执行返回操作，返回到mid＝" + mid + ",url=" + url);
        // With no url only the module is targeted; otherwise both the module and the url must
        // match.
        if (TextUtils.isEmpty(url)) {
            stepInfo = getBackStepsByMid(mid);
        } else {
            stepInfo = getBackStepsByMidAndUrl(mid, url);
        }

        return stepInfo;
    }

    /*
     * 计算返回上一个有效页面需要后退的步数，跳过与当前url相同的历史；涉及noWifi页面时多退一步
     */
    public Integer getEffectUrlForGoBack(IWebView webView) {
        // Works on a copy of the history; a null copy yields 0.
        WebBackForwardList backList = webView.copyBackForwardList();
        if (backList != null) {
            String currentUrl = backList.getCurrentItem().getUrl();
            int currentIndex = backList.getCurrentIndex();
            // Scans backwards from the current entry, skipping entries with an empty URL or the
            // same URL as the current one; the first different URL gives the distance. For
            // example, history A, B, B at current index 2 returns 2. When either URL is the
            // bundled noWifi.html, one extra step is added, so A, noWifi at index 1 returns 2; no
            // different entry returns 0.
            for (int i = currentIndex; i >= 0; i--) {
                String effectUrl = backList.getItemAtIndex(i).getUrl();
                if (!TextUtils.isEmpty(effectUrl) && !TextUtils.isEmpty(currentUrl)) {
                    if (effectUrl.equals(currentUrl)) {
                        continue;
                    } else {
                        if (effectUrl
                                .startsWith("file:///android_asset/noWifi.html")
                                || currentUrl
                                .startsWith("file:///android_asset/noWifi.html")) {

                            return currentIndex - i + 1;
                        }
                        return currentIndex - i;
                    }
                }
            }
        }

        return 0;
    }

    /*
     * 确定mid和url的情况下，从栈顶开始找 如果同mid内,在webView的栈中中找到要返回的url，则返回对应的步数; 如果同mid内,在webView的栈中未找到,
     * 继续从该API开始中查，如果找到了mid则对应步走； 如果未找到同mid,则在该API开始往下查，继续同上；
     */
    private BackAction getBackStepsByMidAndUrl(String mid, String desurl) {
        // Starts with zero pages to close and zero back steps; an empty mid or url returns it
        // unchanged.
        BackAction stepInfo = new BackAction();
        if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(desurl)) {
            return stepInfo;
        }

        int size = records.size();
        PALog.i(TAG, "getBackStepsByMidAndUrl,WebRecord栈大小＝" + size);
        // Walks from the top, and every record passed over adds one page to close, whether it
        // belongs to another module or is the same module without the url in its history. The
        // first same-module record holding the url sets backSteps to that entry's distance from
        // its current history entry. Example: stack m1, m2, m3 with target m2, whose url sits at
        // index 1 while its current index is 3, yields close 1, back 2.
        for (int i = size - 1; i >= 0; i--) {
            PALog.i(TAG, "getBackStepsByMidAndUrl,在第" + i + "个WebView中查找是否存在url:" + desurl);
            WebRecord record = records.get(i);
            if (record.mid.equals(mid)) {
                IWebView webView = record.webPage.getWebView();
                int aimIndex = getBackIndex(webView, desurl);
                if (aimIndex != -1) {
                    stepInfo.backSteps = webView.copyBackForwardList().getCurrentIndex() - aimIndex;
                    PALog.i(TAG, "getBackStepsByMidAndUrl,同模块找到历史纪录");
                    break;
                } else {
                    PALog.i(TAG, "getBackStepsByMidAndUrl,同模块未找到");
                    stepInfo.actionCloseWebSteps++;
                    continue;
                }
            } else {
                PALog.i(TAG, "getBackStepsByMidAndUrl,非同模块");
                stepInfo.actionCloseWebSteps++;
            }
        }
        // 如果actionCloseWebSteps累计已经=栈的大小，则关闭所有WebView
        if (stepInfo.actionCloseWebSteps == records.size()) {
            stepInfo.actionCloseWebSteps = 1;
            stepInfo.backSteps = 0;
        }
        return stepInfo;
    }

    /*
     * 确定mid的情况下，从栈顶开始找 如果在栈中找到要返回的mid,则返回对应的步数; 如果在栈中未找到, 则直接关闭该webView;
     * 直到找到要mid的WebView为止；
     */
    private BackAction getBackStepsByMid(String mid) {
        PALog.i(TAG, "getBackStepsByMid，mid=" + mid);
        // Handles a back within the current module, or with no mid. When the top page is still at
        // its first-opened URL, compared after getSimpleUrl, the fixed BackAction(1, 0) is
        // returned. Otherwise the target is the record's previous distinct URL from getTheLastUrl,
        // and an empty mid or URL reaching getBackStepsByMidAndUrl yields the default BackAction.
        if (TextUtils.isEmpty(mid) || getTopMid().equals(mid)) {// 同模块内的返回,closeToThis不计入
            if (UrlUtils.getSimpleUrl(getTopUrl()).equals(
                    UrlUtils.getSimpleUrl(getTopWebPage().getWebInfo().getUrlFirstOpen()))) {// 首次打开页面不刷新
                return new BackAction(1, 0);
            }
            String url = getTopRecord().getTheLastUrl();
            return getBackStepsByMidAndUrl(mid, url);
        }

        // Cross-module back: closes every page above the nearest record with the mid, without
        // stepping any history back; with size 4 and a match at index 1, two pages close.
        BackAction closeSteps = new BackAction();
        int size = records.size();
        for (int i = size - 1; i >= 0; i--) {
            WebRecord record = records.get(i);
            if (mid.equals(record.mid)) {
                closeSteps.actionCloseWebSteps = size - 1 - i;
                break;
            } else {
                closeSteps.actionCloseWebSteps++;
                continue;
            }
        }
        // 如果actionCloseWebSteps累计已经=栈的大小，则关闭所有WebView
        if (closeSteps.actionCloseWebSteps == records.size()) {
            closeSteps.actionCloseWebSteps = 1;
            closeSteps.backSteps = 0;
        }
        return closeSteps;
    }

    /**
     * 根据url找到WebView中的BackItem的index
     *
     * @param webView
     * @param desUrl
     * @return
     */
    public Integer getBackIndex(IWebView webView, String desUrl) {
        Integer aimIndex = -1;
        WebBackForwardList wbf = webView.copyBackForwardList();
        PALog.i(TAG, "getBackIndex,WebBackForwardList.size=" + wbf.getSize());

        int curIndex = wbf.getCurrentIndex();
        // Searches only the current entry and older ones, nearest first, and returns the first
        // matching index or -1.
        for (int i = curIndex; i >= 0; i--) {
            // Prefers the item's original URL and falls back to its final URL when the original is
            // empty; both sides go through getSimpleUrl before comparing.
            String url = wbf.getItemAtIndex(i).getOriginalUrl();
            if (TextUtils.isEmpty(url)) {
                url = wbf.getItemAtIndex(i).getUrl();
            }
            if (url != null) {
                // 如果要加载的URL 和 历史url中的Origial URL或者URL相同，说明可以执行返回。
                // NOTE 不一定可以，还不能确定是资源问题导致的失败 还是 url的问题。
                if (UrlUtils.getSimpleUrl(url).equals(UrlUtils.getSimpleUrl(desUrl))) {
                    aimIndex = Integer.valueOf(i);
                    break;
                }
            }
        }

        return aimIndex;
    }

    /**
     * 根据返回的步数得到返回之后的Url
     *
     * @param webView
     * @param delta
     * @return
     */
    public String getUrlByBackStep(IWebView webView, int delta) {
        WebBackForwardList wbf = webView.copyBackForwardList();
        int curIndex = wbf.getCurrentIndex();
        // delta is relative to the current entry and negative for back: current index 3 with delta
        // -2 reads entry 1.
        int desIndex = curIndex + delta;
        if (desIndex >= 0) {
            return wbf.getItemAtIndex(desIndex).getUrl();
        } else {
            PALog.d(TAG, "无法根据返回的步数得到返回操作后的url，越界了");
        }
        // A target before the start of the history falls back to the top page's jump URL.
        return getTopUrl();
    }

    private WebManager() {
    }

    private static WebManager mWebManager;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static WebManager getInstance() {
        if (mWebManager == null) {
            mWebManager = new WebManager();
        }
        return mWebManager;
    }
}
