/*
 * Load request for a thumbnail held by the Android media store, named by source id and thumbnail
 * kind, with an optional local file path. Memory caching is always on, while storage caching and
 * cutting are always off. Both keys come from a fixed prefix, the id and the kind, and the cache
 * key adds the size.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import android.content.Context;
import android.provider.MediaStore;

import com.quanora.framework.basiclibrary.bitmapfun.util.Utils;

@SuppressWarnings("serial")
public class LoadImageThumb extends LoadImage {

    private final Context mApplication;
    private final int mTyle;
    private final int mSourceId;
    
    private final String THUMB_FLAG = "jdoe_thumb";
    private String mCacheKey = null;
    private String mSrcKey = null;
    private String mLocalPath = null;

    /**
     * 
     * @param imageWorkspace
     * @param context
     * @param localPath 如果有本地文件存在，则优先从文件加载，失败后再从媒体库提取
     * @param type
     * @param sourceId
     * @param width
     * @param height
     */
    public LoadImageThumb(ImageWorkspace imageWorkspace, Context context, String localPath, int type, int sourceId, int width, int height){
        super(imageWorkspace, width, height, true, false, false);
        // Keeps the application context instead of the one passed in, so the request does not hold
        // on to an Activity.
        mApplication = context.getApplicationContext();
        mTyle = type;
        mSourceId = sourceId;
        this.mLocalPath = localPath; 
    }
    public Context getApplication(){
        return mApplication;
    }
    public int getTyle() {
        return mTyle;
    }
    public int getSourceId() {
        return mSourceId;
    }
    @Override
    public boolean isComplete() {
        // Only the micro and mini media store kinds count as loadable; any other type makes the
        // request incomplete.
        if(mTyle == MediaStore.Images.Thumbnails.MICRO_KIND || mTyle == MediaStore.Images.Thumbnails.MINI_KIND){
            return true;
        }
        return false;
    }
    
    @Override
    public String getCacheKey() {
        if (mCacheKey == null) {
            // The local path is part of neither key, so requests with the same id, kind and size
            // share a cache entry whatever file path they carry.
            mCacheKey = Utils.hashKeyForDisk(THUMB_FLAG + mSourceId + mTyle + width + height);
        }
        return mCacheKey;
    }

    @Override
    public String getSrcKey() {
        if (mSrcKey == null) {
            mSrcKey = Utils.hashKeyForDisk(THUMB_FLAG + mSourceId + mTyle);
        }
        return mSrcKey;
    }
    public String getLocalPath() {
        return mLocalPath;
    }
}
