/*
 * Carries the result of an image download: the state code and request passed to HttpResponse, plus
 * the Bitmap and the local file path when the four-argument constructor is used. toString reports
 * the saved path for state 0 and a failure message for any other state.
 */
package com.quanora.framework.basiclibrary.http.bitmap;

import android.graphics.Bitmap;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;

/**
 * <p>Title: 由HttpResponse继承而来，用于绑定返回数据</p>
 */
public class HttpBitmapResponse extends HttpResponse {

    /**
     * 展示样式  普通
     */
    public static final String STYLE_NAME_VIDEO_NORMAL = "android";
    /**展示样式  高清*/
    public static final String STYLE_NAME_VIDEO_HIGHT = "android_high";
    public static final String STYLE_NAME_VIDEO_LOW = "android_low";
    private Bitmap mBitmap;
    private String mImagePath;

    protected HttpBitmapResponse(int resultCode, HttpRequest httpTask) {
        super(resultCode, httpTask);
    }

    protected HttpBitmapResponse(int resultCode, HttpRequest httpTask, Bitmap bitmap, String imagePath) {
        super(resultCode, httpTask);
        mBitmap = bitmap;
        mImagePath = imagePath;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getImageLocalPath() {
        return mImagePath;
    }

    public String toString() {
        if (getStateCode() == 0) {
            return "图片下载成功     保存到地址:" + mImagePath;
        }
        return "图片下载失败";
    }

    /**
     * Keeps this response's state code, bitmap and path, but binds them to the given request
     * instead of this one's.
     */
    public HttpResponse createSameResponse(HttpRequest httpTask) {
        return new HttpBitmapResponse(getStateCode(), httpTask, mBitmap, mImagePath);
    }
}
