/*
 * A download result that holds the bytes received and the total length; its copy method gives
 * merged duplicate requests the same numbers and state.
 */
package com.quanora.framework.basiclibrary.http.bitmapfun;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;

/**
 * <p>Title: HttpBitmapFunRequest 的结果：已下载的长度和文件总长度（状态 6 为只下载了一部分）</p>
 */
public class HttpBitmapFunResponse extends HttpResponse {
    private final long mDownloadLength;
    private final long mContentLength;

    /**
     * The lengths come first, then the state code and the request.
     */
    public HttpBitmapFunResponse(long downloadLength, long contentLength, int stateCode, HttpRequest httpTask) {
        super(stateCode, httpTask);
        mDownloadLength = downloadLength;
        mContentLength = contentLength;
    }

    public long getDonwloadLength() {
        return mDownloadLength;
    }

    public long getContentLength() {
        return mContentLength;
    }

    /**
     * The copy keeps the lengths and the state but points at the merged request.
     */
    @Override
    public HttpResponse createSameResponse(HttpRequest httpTask) {
        return new HttpBitmapFunResponse(mDownloadLength, mContentLength, getStateCode(), httpTask);
    }
}
