/*
 * Downloads a file through the inherited download request, then decodes the saved file into a
 * bitmap; failed decoding is reported as state 1.
 */
package com.quanora.framework.basiclibrary.http.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.download.HttpDownloadRequest;
import com.quanora.framework.basiclibrary.http.listener.TokenCallback;

/**
 * <p>Title: 下载图片：按 HttpDownloadRequest 下载（不查本地缓存），保存后解码为 Bitmap</p>
 */
public class HttpBitmapRequest extends HttpDownloadRequest {

    public HttpBitmapRequest(Context context, String fileName, String savePath) {
        super(context, fileName, savePath);
    }

    public HttpBitmapRequest(Context context, String fileName, String savePath, String styleName, TokenCallback tokenCallback) {
        super(context, fileName, savePath, styleName, tokenCallback);
    }

    @Override
    public HttpResponse createErrorResponse(int errorCode, HttpRequest httpTask) {
        // Every failure code from HttpCore is wrapped in a bitmap response that carries no bitmap.
        return new HttpBitmapResponse(errorCode, httpTask);
    }

    /**
     * 记录已保存的文件后解码；文件不是图片时返回状态 1
     */
    @Override
    protected HttpResponse executeContent(String savePath, String fileExt, long contentLength) {
        // The parent's returned response is ignored; only the decode below sets the state.
        super.executeContent(savePath, fileExt, contentLength);
        // decodeFile loads the full-resolution image and returns null for a missing, unreadable or
        // non-image file.
        Bitmap bitmap = BitmapFactory.decodeFile(savePath);
        if (bitmap == null) {
            return new HttpBitmapResponse(1, this);
        }
        return new HttpBitmapResponse(0, this, bitmap, savePath);
    }
}
