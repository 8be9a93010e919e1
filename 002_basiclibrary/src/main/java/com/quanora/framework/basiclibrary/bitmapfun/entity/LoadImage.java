/*
 * Describes one image load request for the image cache: its target width and height, whether the
 * result may be kept in memory or on storage, and whether it is cut. Subclasses supply the
 * completeness check and the two cache keys. A caller attaches a listener and an optional Handler
 * together through setLoadListener. The static updateDownloadProgress and finishDownload later
 * read both back to deliver callbacks, posting through the Handler when one is set and otherwise
 * picking a thread by whether they run on the main looper. The static style helpers map a pixel
 * width to a named server style and back.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import android.os.Handler;
import android.os.Looper;

import com.quanora.framework.basiclibrary.bitmapfun.listener.LoadImageProgressListener;
import com.quanora.framework.basiclibrary.bitmapfun.listener.LoadImageSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.Serializable;

public abstract class LoadImage implements Serializable { 
    private static final String TAG = LoadImage.class.getSimpleName();
	private static final long serialVersionUID = -1553083837863333470L;
    /**
     * Default bound of 960 pixels per side, passed by the subclass constructors when no size is
     * given. LoadImageUrl.getCacheKey treats either side equal to it as having no specific size.
     */
    public static final int MAX_WIDTH = 960;
    public static final int MAX_HEIGHT = 960;
	private ImageWorkspace mImageWorksapce;
	protected int width = MAX_WIDTH;
	protected int height = MAX_HEIGHT;
    protected boolean cacheMemoryAvailable = false;
    protected boolean cacheStoregeAvailable = false;
    protected boolean isCut = false;
    /**
     * Read by both static dispatch methods and set together with mHandler, so a listener given
     * with a null Handler takes the thread-choosing path.
     */
    private LoadImageSimpleListener mListener;
    private Handler mHandler;  // 加载图片的线程Handler，用以防止回调线程不安全
    
	private int loadingImageResId;

	public LoadImage(ImageWorkspace imageWorkspace, int width, int height, boolean cacheMemoryAvailable, boolean cacheStoregeAvailable, boolean isCut){
		mImageWorksapce = imageWorkspace;
        this.width = width;
        this.height = height;
        this.cacheMemoryAvailable = cacheMemoryAvailable;
        this.cacheStoregeAvailable = cacheStoregeAvailable;
        this.isCut = isCut;
	}
	
	public ImageWorkspace getImageWorksapce(){
	    return mImageWorksapce;
	}
	/**
	 * Replaces any previous listener and Handler as a pair; a null handler selects the no-Handler
	 * path in both dispatch methods.
	 */
	public void setLoadListener(LoadImageSimpleListener loadListener, Handler handler){
	    this.mListener = loadListener;
	    this.mHandler = handler;
	}
	public LoadImageSimpleListener getListener(){
	    return mListener;
	}
    public boolean isCut() {
        return isCut;
    }
    public void setCut(boolean isCut) {
        this.isCut = isCut;
    }
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
	
	/**
	 * Each subclass answers from its own source: an existing file, a positive resource id, a
	 * supported thumbnail kind or a non-empty URL.
	 */
	public abstract boolean isComplete();
	/**
	 * Identifies the source alone, while getCacheKey in every subclass here also folds in width
	 * and height.
	 */
	public abstract String getSrcKey();
	/**
	 * 此 KEY 用以存放缓存路径
	 * @return
	 */
	public abstract String getCacheKey();
	public int getLoadingImageResId(){
		return loadingImageResId;
	}
    public boolean isCacheMemoryAvailable() {
        return cacheMemoryAvailable;
    }
    public void setCacheMemoryAvailable(boolean cacheMemoryAvailable) {
        this.cacheMemoryAvailable = cacheMemoryAvailable;
    }
    public boolean isCacheStoregeAvailable() {
        return cacheStoregeAvailable;
    }
    public void setCacheStoregeAvailable(boolean cacheStoregeAvailable) {
        this.cacheStoregeAvailable = cacheStoregeAvailable;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     *  根据具体的宽度获取尺寸
     * @param width
     * @return
     */
    public static String getStyleNameByWidth(int width){
        // Rounds down to a style, so 600 gives small600 and 599 gives small480. Anything under
        // 160 gives small.
        if(width >= 810){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL_810;
        }else if(width >= 600){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL_600;
        }else if(width >= 480){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL_480;
        }else if(width >= 360){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL_360;
        }else if(width >= 160){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL_160;
        }else if(width >= 100){
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL;
        }else{
            return LoadImageUrl.STYLE_NAME_IMAGE_SMALL;
        }
    }
    
    /**
     * 根据尺寸获取具体的宽度
     * @param styleName
     * @return
     */
    public static int getWidthByStyleName(String styleName){
        // Going through getStyleNameByWidth and then this method returns the style's lower bound:
        // 700 gives small600 and then 600, and any width under 160 ends at 100.
        if(LoadImageUrl.STYLE_NAME_IMAGE_SMALL_810.equals(styleName)){
            return 810;
        }else if(LoadImageUrl.STYLE_NAME_IMAGE_SMALL_600.equals(styleName)){
            return 600;
        }else if(LoadImageUrl.STYLE_NAME_IMAGE_SMALL_480.equals(styleName)){
            return 480;
        }else if(LoadImageUrl.STYLE_NAME_IMAGE_SMALL_360.equals(styleName)){
            return 360;
        }else if(LoadImageUrl.STYLE_NAME_IMAGE_SMALL_160.equals(styleName)){
            return 160;
        }else{
            // Null and unknown names, the plain small style and all clip styles land here; equals
            // is called on the constant, so a null name is accepted.
            return 100;
        }
    }
    
    public static void updateDownloadProgress(final LoadImage loadImage, final float percent, final long downloadLength, final long sumLength) {
        // A listener that is only a LoadImageSimpleListener, or no listener at all, gets no
        // progress calls, because instanceof is false for both.
        if(loadImage.getListener() instanceof LoadImageProgressListener){
            final Handler handler = loadImage.getHandler();
            final LoadImageProgressListener listener = (LoadImageProgressListener)loadImage.getListener();
            // With a Handler the callback is always posted, even when the caller is already on
            // that Handler's thread.
            if (handler != null) { // handler消息处理
                PALog.i(TAG, "imagecache manager threadName:" + Thread.currentThread().getName() + " UI线程回调  progress  当前进度:" + percent
                        + "  "+"当前下载:"+downloadLength+"  总长度:"+sumLength);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadImageProgress(loadImage, percent, downloadLength, sumLength);
                    }
                });
            } else { // 直接回调
                PALog.i(TAG, "imagecache manager threadName:" + Thread.currentThread().getName() + " 非UI线程回调  progress  当前进度:" + percent
                        + "  "+"当前下载:"+downloadLength+"  总长度:"+sumLength);
                try
                {
                    // 顺序回调
                    if (Looper.getMainLooper() == Looper.myLooper())
                    { // UI线程，开子线程回调
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onLoadImageProgress(loadImage, percent, downloadLength, sumLength);
                            }
                        }).start();
                    }
                    else
                    { // 非UI线程，直接回调
                        listener.onLoadImageProgress(loadImage, percent, downloadLength, sumLength);
                    }
                }
                catch (Exception e)
                {
                    // Only exceptions from the inline call reach this catch; one thrown on a
                    // spawned thread stays on that thread. The trace is printed and a
                    // RuntimeException is thrown to the loader.
                    e.printStackTrace();
                    throw new RuntimeException("程序崩溃");
                }
            }
        }
    }

    public static void finishDownload(final LoadImageResponse response) {
        // The response must carry a non-null LoadImage, and logging it calls toString, which reads
        // that request's cache key.
        final LoadImage loadImage = response.getLoadImage();
        PALog.i(TAG, "imagecache manager threadName:" + Thread.currentThread().getName() + " 回调 finish  " + response);
        if (loadImage.getListener() instanceof LoadImageSimpleListener) {
            final Handler handler = loadImage.getHandler();
            final LoadImageSimpleListener listener = loadImage.getListener();
            if (handler != null) { // handler消息处理
                // Unlike progress updates, a finish on the main thread calls the listener at once
                // instead of posting. The test is against the main looper, not the Handler's own
                // looper, so a Handler bound to another thread is bypassed whenever the finish
                // happens on the main thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    listener.onLoadImageFinish(response);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadImageFinish(response);
                        }
                    });
                }
            } else { // 直接回调
                try {
                    // 顺序回调
                    if (Looper.getMainLooper() == Looper.myLooper()) { // UI线程，开子线程回调
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadImageFinish(response);
                            }
                        }).start();
                    } else { // 非UI线程，直接回调
                        listener.onLoadImageFinish(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("程序崩溃");
                }
            }
        }
    }
}
