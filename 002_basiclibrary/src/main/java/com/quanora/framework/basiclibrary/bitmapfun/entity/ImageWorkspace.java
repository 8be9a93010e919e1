/*
 * Holds a set of memory-cache keys behind one lock. ImageCache adds keys as images load, checks
 * them when another workspace is destroyed, and takes them all out when this one is destroyed. A
 * key added twice is kept once.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 图片工作区（如一个界面）：记下在它里面加载到内存缓存的图片 key，
 * 销毁工作区时 ImageCache 据此释放这些图片
 */
public class ImageWorkspace implements Serializable {
    private static final long serialVersionUID = 4502346315823457941L;

    private final HashSet<String> mCacheKeys = new HashSet<String>();

    public synchronized void addCacheKey(String cacheKey) {
        mCacheKeys.add(cacheKey);
    }

    public synchronized boolean hasCacheKey(String cacheKey) {
        return mCacheKeys.contains(cacheKey);
    }

    /**
     * 取出并清空所有 key
     */
    public synchronized List<String> removeAllCacheKeys() {
        // The copy is taken before clearing, so the caller still gets every key while the set ends
        // up empty.
        List<String> keys = new ArrayList<String>(mCacheKeys);
        mCacheKeys.clear();
        return keys;
    }
}
