/*
 * Callback that receives the LoadImageResponse when a load ends.
 */
package com.quanora.framework.basiclibrary.bitmapfun.listener;

import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageResponse;

/**
 * 图片加载结束监听；成功时图片在内存缓存中，key 为 LoadImage.getCacheKey()
 */
public interface LoadImageSimpleListener {
    void onLoadImageFinish(LoadImageResponse response);
}
