/*
 * Subclasses supply processBitmap. addImageCache has to be called before a complete image is
 * loaded, because every loading path after the completeness check uses mImageCache. A memory hit
 * finishes on the calling thread, while a miss queues a task on ThreadPoolManager that fetches,
 * resizes, wraps and caches the bitmap. The response can therefore be sent from either thread. An
 * incomplete LoadImage with no memory hit gets an error response at once.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageResponse;
import com.quanora.framework.basiclibrary.http.util.BitmapUtils;
import com.quanora.framework.basiclibrary.utils.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 加载图片：先查内存缓存，没有时在后台线程用 processBitmap 取图，缩到所需尺寸后放入内存缓存，
 * 登记到 LoadImage 的工作区，再通过 LoadImage.finishDownload 交给监听
 */
public abstract class ImageResizer {
    protected ImageCache mImageCache;
    protected Resources mResources;

    public ImageResizer(Context context) {
        mResources = context.getResources();
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * 在后台线程中取图（文件、资源、缩略图或网络），失败返回 null
     */
    protected abstract Bitmap processBitmap(LoadImage loadImage);

    /**
     * 加载图片，结果（状态和输出尺寸）回调给 loadImage 的监听；成功时图片在内存缓存中，
     * key 为 loadImage.getCacheKey()。isCacheMemoryAvailable 为 false 时不用内存中已有的图，每次重新取。
     */
    public void loadImage(final LoadImage loadImage) {
        if (loadImage.isCacheMemoryAvailable()) {
            BitmapDrawable drawable = mImageCache.getBitmapFromMemCache(loadImage.getCacheKey());
            if (drawable != null) {
                // The success response reports the cached bitmap's width and height.
                finishLoad(loadImage, drawable.getBitmap());
                return;
            }
        }
        // Checked only after the memory lookup, so a memory hit finishes without this check.
        if (!loadImage.isComplete()) {
            LoadImage.finishDownload(LoadImageResponse.createErrorResponse(loadImage));
            return;
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // A null result from either fetching or resizing sends the error response below.
                Bitmap bitmap = BitmapUtils.changeBitmapSize(loadImage.getWidth(), loadImage.getHeight(),
                        processBitmap(loadImage));
                if (bitmap == null) {
                    LoadImage.finishDownload(LoadImageResponse.createErrorResponse(loadImage));
                    return;
                }
                BitmapDrawable drawable;
                // Honeycomb and later get a plain BitmapDrawable; earlier versions get a
                // RecyclingBitmapDrawable, which ImageCache marks as cached.
                if (Utils.hasHoneycomb()) {
                    drawable = new BitmapDrawable(mResources, bitmap);
                } else {
                    drawable = new RecyclingBitmapDrawable(mResources, bitmap);
                }
                // Stored even when isCacheMemoryAvailable is false, so that flag only skips
                // reading the memory cache.
                mImageCache.addBitmapToMemCache(loadImage, drawable);
                finishLoad(loadImage, bitmap);
            }
        });
    }

    private void finishLoad(LoadImage loadImage, Bitmap bitmap) {
        // Runs for both the memory hit and a fresh load, so each success registers the key with
        // the workspace before the listener is told.
        mImageCache.addImageToWorkspace(loadImage.getCacheKey(), loadImage.getImageWorksapce());
        LoadImage.finishDownload(new LoadImageResponse(LoadImageResponse.LOAD_SUCCESS, bitmap.getWidth(),
                bitmap.getHeight(), loadImage));
    }

    /**
     * 读出描述符中的图片（描述符由调用者关闭），按 2 的幂缩小解码，结果不小于 reqWidth x reqHeight
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,
            ImageCache cache) throws IOException {
        InputStream in = new FileInputStream(fileDescriptor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        // The whole stream is read into memory before decoding.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return BitmapUtils.getBitmap(out.toByteArray(), reqWidth, reqHeight);
    }
}
