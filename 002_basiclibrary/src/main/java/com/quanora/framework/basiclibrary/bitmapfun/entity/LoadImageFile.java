/*
 * Load request for an image file on local storage, identified by its path. All constructors chain
 * to the last one, which never enables cutting. The shorter forms default to 960 by 960 and to no
 * memory or disk caching. Both keys are hashed on first use and then kept.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import com.quanora.framework.basiclibrary.bitmapfun.util.Utils;

import java.io.File;

/**
 * 本地加载的图片文件
 */
public class LoadImageFile extends LoadImage {
    private static final long serialVersionUID = 7104020755219869839L;

    private String mLocalPath;
    private String mCacheKey = null;
    private String mSrcKey = null;


    public LoadImageFile(ImageWorkspace imageWorkspace,String path){
        this(imageWorkspace, path, false);
    }
    
    public LoadImageFile(ImageWorkspace imageWorkspace,String path,boolean isCacheMemory){
        this(imageWorkspace, path, isCacheMemory, MAX_WIDTH, MAX_HEIGHT);
    }
    public LoadImageFile(ImageWorkspace imageWorkspace,String path,boolean isCacheMemory,int width, int height){
        this(imageWorkspace, path, isCacheMemory, false, width, height);
    }
    /**
     * Uses the style's width for both sides, so small360 gives a 360 by 360 request and an unknown
     * name gives 100 by 100.
     */
    public LoadImageFile(ImageWorkspace imageWorkspace,String path,boolean isCacheMemory,String styleName){
        this(imageWorkspace, path, isCacheMemory, false, LoadImage.getWidthByStyleName(styleName), LoadImage.getWidthByStyleName(styleName));
    }
    
    /**
     * @param path  本地图片路径
     * @param isCacheMemory  是否可以放至内存
     * @param isCacheDisk    是否可以持久化
     * @param width          加载的图片宽度
     * @param height         加载的图片高度
     */
    public LoadImageFile(ImageWorkspace imageWorkspace,String path,boolean isCacheMemory, boolean isCacheDisk, int width, int height){
        super(imageWorkspace, width, height, isCacheMemory,isCacheDisk, false);
        mLocalPath = path;
    }

    @Override
    public boolean isComplete() {
        // Checked on every call, so a file deleted after construction makes the request
        // incomplete; a directory also fails isFile.
        if ((mLocalPath != null) && (new File(mLocalPath)).isFile()) {
            return true;
        } else {
            return false;
        }
    }
    @Override
	public String getCacheKey() {
		// The key is built once: path /a.jpg at 480 by 480 uncut hashes "/a.jpg480480false".
		// Calling setWidth, setHeight or setCut afterwards does not change it.
		if (mCacheKey == null) {
			mCacheKey = Utils.hashKeyForDisk(mLocalPath + width + height + isCut);
		}
		return mCacheKey;
	}
    @Override
	public String getSrcKey() {
		// Depends only on the path, so every size requested from one file shares this key.
		if (mSrcKey == null) {
			mSrcKey = Utils.hashKeyForDisk(mLocalPath);
		}
		return mSrcKey;
	}
	public String getLocalPath() {
		return mLocalPath;
	}
	
    @Override
    public String toString() {
        return "LoadImageFile [mLocalPath=" + mLocalPath + ", width=" + width + ", height=" + height
                + ", cacheMemoryAvailable=" + cacheMemoryAvailable + ", cacheStoregeAvailable="
                + cacheStoregeAvailable + "]";
    }
}
