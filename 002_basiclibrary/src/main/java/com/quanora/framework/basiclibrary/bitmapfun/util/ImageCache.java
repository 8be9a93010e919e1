/*
 * Joins an in-memory LruCache of drawables, sized in kilobytes, with a DiskLruCache opened in the
 * constructor. If the disk cache fails to open, mDiskLruCache stays null and every disk method
 * returns null or does nothing. Disk reads decode a clean entry's file, resized or center-cropped
 * to the LoadImage size when asked. Writes go through an Editor and commit with equal downloaded
 * and total lengths, so they become clean entries. Workspaces record the memory keys each user
 * loaded, and destroying one evicts the keys that no other started workspace holds.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.quanora.framework.basiclibrary.bitmapfun.entity.ImageWorkspace;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;
import com.quanora.framework.basiclibrary.http.util.BitmapUtils;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 内存缓存（LruCache，按 cacheKey）和磁盘缓存（DiskLruCache），以及图片所属的工作区
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB，单位 KB
    private static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    /**
     * Null when opening failed; the disk methods check it first.
     */
    DiskLruCache mDiskLruCache;
    // 已开始（正在使用）的工作区
    private final ArrayList<ImageWorkspace> mWorkspaces = new ArrayList<ImageWorkspace>();

    public ImageCache(ImageCacheParams cacheParams) {
        // The limit is in kilobytes, matching sizeOf below.
        mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Called on eviction, removal and replacement by put, so a RecyclingBitmapDrawable
                // is marked uncached whenever it leaves the map.
                if (oldValue instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Rounded down to kilobytes; a bitmap under 1 KB (for example 512 bytes gives 0)
                // counts as 1, so every entry uses some of the limit.
                int size = value.getBitmap().getByteCount() / 1024;
                return size == 0 ? 1 : size;
            }
        };
        try {
            mDiskLruCache = DiskLruCache.open(cacheParams.diskCacheDir, cacheParams.diskCacheSize);
        } catch (IOException e) {
            PALog.w(TAG, "imagecache manager 磁盘缓存打开失败:" + e);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemCache(LoadImage loadImage, BitmapDrawable drawable) {
        // Marked cached before put; entryRemoved clears the mark when the entry leaves the map.
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsCached(true);
        }
        // Putting a second drawable under the same cacheKey replaces the first and passes it to
        // entryRemoved.
        mMemoryCache.put(loadImage.getCacheKey(), drawable);
    }

    /**
     * 磁盘缓存中的完整记录，没有时返回 null
     */
    public DiskLruCache.Entry getCleanEntry(String key) {
        return mDiskLruCache == null ? null : mDiskLruCache.get(key);
    }

    /**
     * 从磁盘缓存取图
     * @param isResize  是否按 loadImage 的尺寸（及裁剪）缩放
     * @param isBigImage 取原图（srcKey）还是 loadImage 这个尺寸的图（cacheKey）
     */
    public Bitmap getBitmapFromDiskCache(LoadImage loadImage, boolean isResize, boolean isBigImage) {
        DiskLruCache.Entry entry = getCleanEntry(isBigImage ? loadImage.getSrcKey() : loadImage.getCacheKey());
        return entry == null ? null : decodeEntry(entry, loadImage, isResize);
    }

    /**
     * 同一来源已缓存的能盖住所需尺寸的最小的图（不够大时用原图），缩放到所需尺寸
     */
    public Bitmap getBitmapFromSimiarityCache(LoadImage loadImage) {
        if (mDiskLruCache == null) {
            return null;
        }
        DiskLruCache.Entry entry = mDiskLruCache.getSimilarImage(loadImage.getSrcKey(), loadImage.getWidth(),
                loadImage.getHeight());
        return entry == null ? null : decodeEntry(entry, loadImage, true);
    }

    private Bitmap decodeEntry(DiskLruCache.Entry entry, LoadImage loadImage, boolean isResize) {
        String path = entry.getCleanFile().getPath();
        if (!isResize) {
            return BitmapFactory.decodeFile(path);
        }
        Bitmap bitmap = BitmapUtils.getBitmap(path, loadImage.getWidth(), loadImage.getHeight(), null);
        if (loadImage.isCut()) {
            return cutBitmap(loadImage.getWidth(), loadImage.getHeight(), bitmap);
        }
        return BitmapUtils.changeBitmapSize(loadImage.getWidth(), loadImage.getHeight(), bitmap);
    }

    /**
     * 从中间裁出 width:height 比例的部分，大于 width x height 时缩小到这个尺寸
     */
    private static Bitmap cutBitmap(int width, int height, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Example: a 400x200 bitmap cut to 100x100 gives scale = max(0.25, 0.5) = 0.5 and a
        // 200x200 cut from (100, 0), which the matrix shrinks to 100x100. A 50x50 bitmap asked for
        // 100x100 gives scale 2, so the whole 50x50 is returned unscaled.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cutWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
        int cutHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
        Matrix matrix = new Matrix();
        if (scale < 1) {
            matrix.setScale(scale, scale);
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cutWidth) / 2, (bitmap.getHeight() - cutHeight) / 2,
                cutWidth, cutHeight, matrix, true);
    }

    /**
     * 把图片以 PNG 存入磁盘缓存
     * @param isBigImage 存为原图（srcKey）还是这个尺寸的图（cacheKey）
     */
    public void addBitmapToStoregeCache(Bitmap bitmap, LoadImage loadImage, boolean isBigImage) {
        if (bitmap == null || mDiskLruCache == null) {
            return;
        }
        // Null while another write to the same key is open, and then this image is not stored.
        DiskLruCache.Editor editor = mDiskLruCache.edit(loadImage, isBigImage);
        if (editor == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(editor.getFile());
            try {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // The written file's length is passed as both downloaded and total length, which makes
            // commit store a clean entry.
            long length = editor.getFile().length();
            editor.commit(length, length, bitmap.getWidth(), bitmap.getHeight());
        } catch (IOException e) {
            PALog.w(TAG, "imagecache manager 写入磁盘缓存失败:" + e);
            // A new entry is removed again, while a clean entry that was already there keeps its
            // previous file.
            editor.abort();
        }
    }

    /**
     * 把图片文件复制到磁盘缓存
     */
    public void addBitmapToStoregeCache(File file, LoadImage loadImage, boolean isBigImage) {
        if (mDiskLruCache == null) {
            return;
        }
        DiskLruCache.Editor editor = mDiskLruCache.edit(loadImage, isBigImage);
        if (editor == null) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(editor.getFile());
            try {
                byte[] buffer = new byte[8192];
                int length;
                // Copies the raw bytes, so the cached file keeps the source file's format.
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
            // Width and height for the entry come from the copied file.
            int[] size = BitmapUtils.getBitmapSize(editor.getFile().getPath());
            long length = editor.getFile().length();
            editor.commit(length, length, size[0], size[1]);
        } catch (IOException e) {
            PALog.w(TAG, "imagecache manager 写入磁盘缓存失败:" + e);
            editor.abort();
        }
    }

    /**
     * 工作区开始使用；它的图片不会因别的工作区销毁而被释放
     */
    public void startImageWorkspace(ImageWorkspace who) {
        synchronized (mWorkspaces) {
            // ImageWorkspace does not override equals, so this check is by identity and a
            // workspace is listed at most once.
            if (!mWorkspaces.contains(who)) {
                mWorkspaces.add(who);
            }
        }
    }

    public void addImageToWorkspace(String key, ImageWorkspace who) {
        // With no workspace the key is not tracked, so only LRU eviction can free that image.
        if (who != null) {
            who.addCacheKey(key);
        }
    }

    /**
     * 销毁工作区：它的图片中没有被别的已开始的工作区使用的，从内存缓存中释放
     */
    public void destoryImageWorksapce(ImageWorkspace who) {
        synchronized (mWorkspaces) {
            // The workspace leaves the list first so that its own keys do not count as used. If A
            // and B both hold key k, destroying A keeps k and destroying B then evicts it. A
            // workspace that was never started does not protect its keys.
            mWorkspaces.remove(who);
            for (String key : who.removeAllCacheKeys()) {
                boolean isUsed = false;
                for (ImageWorkspace workspace : mWorkspaces) {
                    isUsed |= workspace.hasCacheKey(key);
                }
                if (!isUsed) {
                    mMemoryCache.remove(key);
                }
            }
        }
    }

    public static class ImageCacheParams {
        int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        File diskCacheDir;

        /**
         * @param uniqueName 磁盘缓存在应用缓存目录下的目录名
         */
        public ImageCacheParams(Context context, String uniqueName) {
            // The disk cache directory sits under the application cache directory.
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * 内存缓存占应用最大内存的比例
         */
        public void setMemCacheSizePercent(float percent) {
            // Converts a fraction of the maximum heap into kilobytes; for example 0.25 of a 64 MB
            // heap gives 16384.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
