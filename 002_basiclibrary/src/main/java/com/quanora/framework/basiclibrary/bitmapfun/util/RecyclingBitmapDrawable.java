/*
 * Wraps a bitmap in a drawable that counts how many memory-cache entries hold it. It recycles the
 * bitmap when a removal brings the count to zero or below, so each setIsCached(true) must be
 * matched by exactly one setIsCached(false).
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Honeycomb 之前使用：记下被内存缓存引用的次数，移出缓存后不再被引用时回收图片
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int mCacheRefCount = 0;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setIsCached(boolean isCached) {
        if (isCached) {
            mCacheRefCount++;
        } else {
            mCacheRefCount--;
            Bitmap bitmap = getBitmap();
            // The isRecycled check stops a second release from recycling the bitmap again, and a
            // null bitmap is skipped.
            if (mCacheRefCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
