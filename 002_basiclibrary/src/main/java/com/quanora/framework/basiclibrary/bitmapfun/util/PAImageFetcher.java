/*
 * Loads bitmaps for the shared image cache from four sources: local files, app resources,
 * media-store thumbnails and network URLs. processBitmap picks the loader from the LoadImage
 * subtype. Every loader works against the mImageCache inherited from ImageResizer. Network loads
 * first check the disk cache, then the similarity cache, and only then download, either streaming
 * into a DiskLruCache editor or reading into memory. init must run once before getInstance returns
 * anything. The remaining public methods read cached entries, register downloaded files in the
 * cache and pass workspace lifecycle calls on to the cache.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.bitmapfun.entity.ImageWorkspace;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageFile;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageResource;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageThumb;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageUrl;
import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.bitmapfun.HttpBitmapFunRequest;
import com.quanora.framework.basiclibrary.http.bitmapfun.HttpBitmapFunResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpProgressListener;
import com.quanora.framework.basiclibrary.http.listener.TokenCallback;
import com.quanora.framework.basiclibrary.http.util.BitmapUtils;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PAImageFetcher extends ImageResizer {
    private static final String TAG = "PAImageFetcher";
    /**
     * Fraction handed to setMemCacheSizePercent for the "thumbs" cache parameters built in the
     * constructor.
     */
    private static final float MEM_CACHE_SIZE_PERCENT = 0.35f;
    /**
     * The single shared instance; it stays null until init runs, so getInstance returns null
     * before that.
     */
    private static PAImageFetcher mPAImageFetcher;
    private static final String IMAGE_HEAD_ICON_CACHE_DIR = "thumbs";
    private TokenCallback mTokenCallback;
    private ImageCache.ImageCacheParams headIconCacheParams;
    /**
     * Monitor for the whole of processUrlBitmap, so only one URL load (cache lookups plus any
     * download) runs at a time across worker threads.
     */
    private Object mObjectHttpLock = new Object();
    /**
     * Holds the application context rather than the caller's, so the singleton keeps no reference
     * to a shorter-lived context; resource loading uses it.
     */
    protected Context mContext;
    private PAImageFetcher(Context ctx, TokenCallback tokenCallback) {
        super(ctx);
        mTokenCallback = tokenCallback;
        // The "thumbs" cache parameters are registered with the superclass here, before any load
        // can run.
        headIconCacheParams = new ImageCache.ImageCacheParams(ctx, IMAGE_HEAD_ICON_CACHE_DIR);
        headIconCacheParams.setMemCacheSizePercent(MEM_CACHE_SIZE_PERCENT);
        addImageCache(headIconCacheParams);
        mContext=ctx.getApplicationContext();
    }


    public static void init(Context ctx, TokenCallback tokenCallback) {
        // Only the first call builds the instance; later calls are ignored, including their
        // context and token callback.
        if (mPAImageFetcher == null) {
            mPAImageFetcher = new PAImageFetcher(ctx, tokenCallback);
        }
    }

    public static PAImageFetcher getInstance() {
        return mPAImageFetcher;
    }

    /**
     * 根据URL获取其存储到本地之后路径，取最大的图
     *
     * @param key
     * @return
     */
    public String getLocalPathByUrl(String key) {
        // A null or empty key returns null without touching the disk cache.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The entry comes from getMostBigImage for this key, and its clean file path is what gets
        // returned.
        DiskLruCache.Entry entry = mImageCache.mDiskLruCache.getMostBigImage(key);
        if (entry != null) {
            return entry.getCleanFile().getPath();
        }
        return null;
    }

    /**
     * 根据URL获取其存储到本地的最小图片
     *
     * @param key
     * @return
     */
    public Bitmap getThumbsBitmap(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The chosen file is decoded at full size, with no sampling or rotation applied.
        DiskLruCache.Entry entry = mImageCache.mDiskLruCache.getMostSmallImage(key);
        if (entry != null) {
            return BitmapFactory.decodeFile(entry.getCleanFile().getPath());
        }
        return null;
    }

    @Override
    protected Bitmap processBitmap(LoadImage data) {
        Bitmap bmp = null;
        try {
            if (data instanceof LoadImageFile) {// 本地文件加载类型
                bmp = processFileBitmap((LoadImageFile) data);
            } else if (data instanceof LoadImageResource) {// 项目中的固有Resource图片
                bmp = processResourceBitmap(
                        (LoadImageResource) data, mContext);
            } else if (data instanceof LoadImageThumb) {// 根据本地文件内容提供
                bmp = processThumbBitmap((LoadImageThumb) data);
            } else {// 网络加载
                bmp = processUrlBitmap((LoadImageUrl) data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * 通过缩略图获取图片
     *
     * @param data
     * @return
     */
    private Bitmap processThumbBitmap(LoadImageThumb data) {
        PALog.i(TAG,
                "imagecache manager "
                        + data.getClass().getSimpleName() + "  threadName:"
                        + Thread.currentThread().getName() + "  正在从Thumbnail获取图片");
        // Asks MediaStore for the thumbnail by source id, with the thumbnail kind taken from
        // getTyle.
        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(data
                        .getApplication().getContentResolver(), data.getSourceId(),
                data.getTyle(), null);
        // Orientation is read from the original file; only a positive degree rotates the bitmap,
        // for example 90 turns it 90 degrees.
        int degree = BitmapUtils.readPictureDegree(data.getLocalPath());
        if (degree > 0) {
            bm = BitmapUtils.rotaingImageView(degree, bm);
        }
        return bm;
    }

    /**
     * 处理项目中的资源类型图片
     *
     * @param data
     * @param context
     * @return
     */
    private Bitmap processResourceBitmap(LoadImageResource data,
                                         Context context) {
        PALog.i(TAG,
                "imagecache manager "
                        + data.getClass().getSimpleName() + "  threadName:"
                        + Thread.currentThread().getName() + "  正在从Resource获取图片");
        // The stream is closed after decoding, and close errors are ignored because the bitmap is
        // already built.
        InputStream is = context.getResources().openRawResource(data
                .getResource());
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * 根据数据信息获取图片
     *
     * @param data
     * @return
     */
    private Bitmap processFileBitmap(LoadImageFile data) {
        Bitmap bitmap = null;
        String filePath = data.getLocalPath();
        PALog.i(TAG,
                "imagecache manager "
                        + data.getClass().getSimpleName() + "  threadName:"
                        + Thread.currentThread().getName() + "  正在从本地获取图片" + "  localPath：" + filePath);
        File file = new File(filePath);
        // A missing path or a directory fails isFile, so the result is null and nothing is cached.
        if (file.isFile()) {
            bitmap = getFileBitmap(data, file);
            int degree = BitmapUtils.readPictureDegree(filePath);
            if (degree > 0) {
                bitmap = BitmapUtils.rotaingImageView(degree, bitmap);
            }

            // The rotated bitmap goes into storage cache only when the request allows storage.
            if (data.isCacheStoregeAvailable()) {
                mImageCache.addBitmapToStoregeCache(bitmap, data, false);
            }
        }
        return bitmap;
    }


    /**
     * Decodes through the file descriptor, sampled to the requested width and height, then resizes
     * with changeBitmapSize. An Exception is logged and gives null; any other Throwable, such as
     * an OutOfMemoryError, gives null silently. The stream is always closed in finally.
     */
    private Bitmap getFileBitmap(LoadImageFile loadFile, File file) {
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;
        FileDescriptor fd = null;
        try {
            fileInputStream = new FileInputStream(file);
            fd = fileInputStream.getFD();
            bitmap = decodeSampledBitmapFromDescriptor(fd, loadFile.getWidth(),
                    loadFile.getHeight(), getImageCache());
            bitmap = BitmapUtils.changeBitmapSize(loadFile.getWidth(),
                    loadFile.getHeight(), bitmap);
        } catch (Exception e) {
            PALog.w(TAG,
                    "imagecache manager "
                            + loadFile.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName()
                            + "  获取本地图片出错");
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }

        }
        return bitmap;
    }

    /**
     * 处理网络图片
     *
     * @param data
     * @return
     */
    private Bitmap processUrlBitmap(final LoadImageUrl data) {
        // Lookup order is the disk cache, then the similarity cache, then the network. A
        // similarity hit is written back to storage under this request's own key.
        synchronized (mObjectHttpLock) {
            Bitmap bitmap = mImageCache.getBitmapFromDiskCache(data, true,
                    false);
            if (bitmap == null) {
                bitmap = mImageCache.getBitmapFromSimiarityCache(data);
                if (bitmap == null) {
                    String url = data.getDownloadUrl(mTokenCallback);
                    PALog.i(TAG,"imagecache manager "
                            + data.getClass().getSimpleName() + "  threadName:" + Thread.currentThread().getName() + "  正在获取网络图片" + "  URL:"
                            + url);
                    // When getDownloadUrl returns null, the method returns null without any
                    // network access.
                    if (url != null) {
                        // Streams the download into the disk cache only when the request allows
                        // storage and a DiskLruCache exists; otherwise the image is fetched into
                        // memory and never written to disk.
                        if (data.isCacheStoregeAvailable()
                                && mImageCache.mDiskLruCache != null) {
                            bitmap = saveUrlBitmapToCache(data, url);
                        } else {
                            bitmap = getUrlBitmap(data, url);
                        }
                    }
                } else {
                    mImageCache.addBitmapToStoregeCache(bitmap, data, false);
                }
            }
            return bitmap;
        }
    }


    /**
     * 保存网络图片到缓存文件中，适用于需要缓存图片的情况下
     */
    private Bitmap saveUrlBitmapToCache(final LoadImageUrl data, String url) {
        FileInputStream fileInputStream = null;
        try {
            boolean isQiNiuImageUrl = LoadImageUrl.isQiNiuImageUrl(url);
            // saveAsBigImage is the inverse of the isQiNiuImageUrl result. It selects the editor
            // slot and is passed again when the result is read back.
            boolean saveAsBigImage = !isQiNiuImageUrl;
            final DiskLruCache.Editor editor = mImageCache.mDiskLruCache
                    .edit(data, saveAsBigImage);
            PALog.i(TAG,"imagecache manager " + data.getClass().getSimpleName() + " threadName:"
                            + Thread.currentThread().getName() + " 从网络下载图片并且保存到磁盘中"
                            + "  key:" + data.getCacheKey());
            // A null editor skips the request entirely and falls through to the failure log and a
            // null result.
            if (editor != null) {
                HttpBitmapFunRequest httpRequest = new HttpBitmapFunRequest(
                        url, editor.getFile(), data.getHandler(), "GET");
                // One repeat for the image request.
                httpRequest.setRepeatCount(1);//设置图片请求重复次数
                // Only onProgress does work, forwarding each progress update through
                // updateDownloadProgress for this request.
                httpRequest.setHttpListener(new HttpProgressListener() {
                    @Override
                    public void onHttpBegin(HttpRequest request) {

                    }

                    @Override
                    public void onProgress(HttpRequest request,
                                           float progress, long beginIndex, long endIndex) {
                        LoadImageUrl.updateDownloadProgress(data, progress, beginIndex,
                                endIndex);
                    }

                    @Override
                    public void onHttpFinish(HttpResponse response) {
                    }
                });
                // The request is synchronous on the current worker thread and still runs inside
                // mObjectHttpLock.
                HttpBitmapFunResponse httpResponse = (HttpBitmapFunResponse) HttpConnector
                        .sendSynHttpRequest(httpRequest);
                // State codes 0 and 6 both commit the editor with the downloaded length, the
                // content length and the decoded size. Only code 0 returns a bitmap; code 6 logs
                // its progress and falls through to return null.
                if (httpResponse.getStateCode() == 0
                        || httpResponse.getStateCode() == 6) {
                    // The dimensions are read from the file the download wrote, with index 0
                    // passed as width and index 1 as height.
                    int[] bitmapSize = BitmapUtils.getBitmapSize(editor
                            .getFile().getPath());
                    editor.commit(httpResponse.getDonwloadLength(), httpResponse
                            .getContentLength(), bitmapSize[0], bitmapSize[1]);

                    if (httpResponse.getStateCode() == 0) {
                        PALog.i(TAG,"imagecache manager "
                                        + data.getClass().getSimpleName() + " threadName:"
                                        + Thread.currentThread().getName() + " 从网络下载图片成功"
                                        + "");

                        // The result is read back from the disk cache rather than decoded straight
                        // from the download, using the flags derived from isQiNiuImageUrl.
                        Bitmap finalBitmap = mImageCache
                                .getBitmapFromDiskCache(data,
                                        !isQiNiuImageUrl, saveAsBigImage);
                        // Only in the saveAsBigImage case is the loaded bitmap also written to
                        // storage under this request's key.
                        if (saveAsBigImage) {
                            mImageCache.addBitmapToStoregeCache(finalBitmap,
                                    data, false);
                        }
                        return finalBitmap;
                    } else {
                        PALog.w(TAG,"imagecache manager "
                                        + data.getClass().getSimpleName() + " threadName:"
                                        + Thread.currentThread().getName()
                                        + " 从网络下载图片超时，" + "当前进度："
                                        + httpResponse.getDonwloadLength() + "  总进度："
                                        + httpResponse.getContentLength());
                    }
                } else {
                    // Any other state code discards the edit; code 4 then retries through a direct
                    // connection in getUrlBitmap, which does not write to disk.
                    editor.abort();
                    if (httpResponse.getStateCode() == 4) {
                        return getUrlBitmap(data, url);
                    }
                }
            } else {
                PALog.w("TAG",
                                "imagecache manager "
                                + data.getClass().getSimpleName() + " threadName:"
                                + Thread.currentThread().getName() + " 从网络下载图片失败 无法创建内存区域");
            }
            // Reached after state code 6, after a failing code other than 4, or after a null
            // editor.
            PALog.w("TAG",
                            "imagecache manager "
                            + data.getClass().getSimpleName() + " threadName:"
                            + Thread.currentThread().getName() + " 从网络下载图片失败" + "  网络原因导致?");
            return null;
        } catch (Exception e) {
            // Any exception during the download or commit is logged and gives null.
            PALog.w(TAG,"imagecache manager "
                            + data.getClass().getSimpleName() + "  threadName:"
                            + Thread.currentThread().getName() + "  出现错误:"
                            + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 将文件添加到最终存储文件中。
     *
     * @param cacheFile     缓存文件
     * @param openDownWidth 打开的宽
     * @param who           缓存的文件将要存放的源，
     */
    public void addCacheToStorage(String url, File cacheFile, int openDownWidth,
                                  int openDownHegiht, boolean isNeedCut, ImageWorkspace who) {
        // The downloaded file is first stored under a key built with Integer.MAX_VALUE for both
        // dimensions, which is the third-argument-true form of addBitmapToStoregeCache.
        LoadImageUrl loadOriginFile = new LoadImageUrl(who, url,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
        mImageCache.addBitmapToStoregeCache(cacheFile, loadOriginFile, true);
        // A sized copy is made only when both requested dimensions are positive; zero or negative
        // values stop after storing the file.
        if (openDownWidth > 0 && openDownHegiht > 0) {
            LoadImageUrl appLoadImageUrl = new LoadImageUrl(who, url,
                    openDownWidth, openDownHegiht, isNeedCut);
            // The bitmap for the requested size comes from the similarity cache; when it returns
            // null, nothing more is stored.
            Bitmap bitmap = mImageCache
                    .getBitmapFromSimiarityCache(appLoadImageUrl);
            if (bitmap != null) {
                BitmapDrawable drawbale = null;
                mImageCache.addBitmapToStoregeCache(bitmap, appLoadImageUrl,
                        false);
                // With a workspace, the bitmap is also wrapped, put into the memory cache and its
                // key registered with that workspace; without one, it is only written to storage.
                if (who != null) {
                    // Honeycomb and later use a plain BitmapDrawable; earlier versions use
                    // RecyclingBitmapDrawable.
                    if (Utils.hasHoneycomb()) {
                        drawbale = new BitmapDrawable(mResources, bitmap);
                    } else {
                        drawbale = new RecyclingBitmapDrawable(mResources, bitmap);
                    }
                    if (mImageCache != null) {
                        mImageCache.addBitmapToMemCache(appLoadImageUrl, drawbale);
                    }
                    mImageCache.addImageToWorkspace(appLoadImageUrl.getCacheKey(),
                            who);
                }
            }
        }
    }

    public int[] getCacheImageSize(LoadImage loadImage) {
        // Returns {width, height} from the clean disk entry for the request's cache key, or null
        // when no such entry exists.
        DiskLruCache.Entry entry = mImageCache.getCleanEntry(loadImage.getCacheKey());
        if (entry != null) {
            return new int[]{entry.getWidth(), entry.getHegiht()};
        }
        return null;
    }

    public static void disableConnectionReuseIfNecessary() {
        // Below Froyo, HTTP keep-alive is switched off process-wide through the system property;
        // newer versions are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private Bitmap getUrlBitmap(LoadImageUrl loadImage, String urlString) {
        PALog.i(TAG,"imagecache manager "
                        + loadImage.getClass().getSimpleName() + " threadName:"
                        + Thread.currentThread().getName() + " 直接从网路获取图片无需保存到磁盘");
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both the connect and read timeouts are 40 seconds (40 * 1000 ms).
            urlConnection.setConnectTimeout(40 * 1000);
            urlConnection.setReadTimeout(40 * 1000);
            inputStream = urlConnection.getInputStream();
            // getContentLength returns -1 when the server sends no length. That value is used
            // unchanged as the divisor and total in the progress figures.
            int totalSize = urlConnection.getContentLength();
            long donwloadLength = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            // Reads 1024-byte chunks until read returns 0 or -1. For example, with totalSize 2048,
            // the first full chunk reports progress 1024 / 2048 * 100 = 50.0.
            while ((length = inputStream.read(buffer)) > 0) {
                donwloadLength += length;
                bos.write(buffer, 0, length);
                float progress = (float) donwloadLength / totalSize * 100.0f;
                LoadImageUrl.updateDownloadProgress(loadImage, progress, donwloadLength, totalSize);
            }
            // The whole body is buffered in memory, then decoded by getBitmap at the request's
            // width and height.
            return BitmapUtils.getBitmap(bos.toByteArray(), loadImage.getWidth(),
                    loadImage.getHeight());
        } catch (final IOException e) {
            PALog.w(TAG,
                            "imagecache manager "
                            + loadImage.getClass().getSimpleName() + "  threadName:"
                            + Thread.currentThread().getName() + "" + "  getUrlBitmap 写入缓存到硬盘失败");
            e.printStackTrace();
            return null;
        } finally {
            // The connection is disconnected and the stream closed on every path, including
            // failures.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // Returns the bitmap of the cached drawable, or null when the key is not in the memory
        // cache.
        BitmapDrawable drawbale = mImageCache.getBitmapFromMemCache(key);
        if (drawbale != null) {
            return drawbale.getBitmap();
        }
        return null;
    }

    public void destoryWorkspace(ImageWorkspace who) {
        // Passes the end of a workspace's life on to the cache.
        mImageCache.destoryImageWorksapce(who);
    }

    public void startWorkspace(ImageWorkspace who) {
        // Passes the start of a workspace's life on to the cache.
        mImageCache.startImageWorkspace(who);
    }
}
