package com.quanora.framework.basiclibrary.bitmapfun.listener;

import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;

/**
 * 图片加载进度和结束监听（进度只在下载网络图片时有）
 */
public interface LoadImageProgressListener extends LoadImageSimpleListener {
    /**
     * @param percent 百分比 0-100
     */
    void onLoadImageProgress(LoadImage loadImage, float percent, long downloadLength, long sumLength);
}
