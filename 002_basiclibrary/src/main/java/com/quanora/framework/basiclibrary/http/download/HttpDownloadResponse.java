/*
 * Carries a download's state code and its request, plus the local file path when the
 * three-argument constructor is used. toString treats state 0 as success and reports the path.
 */
package com.quanora.framework.basiclibrary.http.download;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;

/**
 * <p>Title: 由HttpResponse继承而来，用于绑定返回数据</p>
 */
public class HttpDownloadResponse extends HttpResponse {
    private String mFilePath;

    protected HttpDownloadResponse(int resultCode, HttpRequest httpTask) {
        super(resultCode, httpTask);
    }

    protected HttpDownloadResponse(int resultCode, HttpRequest httpTask, String filePath) {
        super(resultCode, httpTask);
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String toString() {
        if (getStateCode() == 0) {
            return "文件下载成功     保存到地址:" + mFilePath;
        }
        return "文件下载失败";
    }

    /**
     * Keeps the state code and file path but binds them to the given request.
     */
    public HttpResponse createSameResponse(HttpRequest httpTask) {
        return new HttpDownloadResponse(getStateCode(), httpTask, mFilePath);
    }
}
