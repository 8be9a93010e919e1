/*
 * Load request for an image packaged as an Android resource id; it may be kept in memory but is
 * never written to storage or cut. Both keys start with a fixed prefix and the id, and the cache
 * key adds the size.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import com.quanora.framework.basiclibrary.bitmapfun.util.Utils;

public class LoadImageResource extends LoadImage {
    private static final long serialVersionUID = 1L;

    private int mResource;
    private String mCacheKey = null;
    private String mSrcKey = null;
    
    private final String RESOURCE_FLAG = "jdoe_resource";

    public LoadImageResource(ImageWorkspace imageWorkspace,int res, boolean isCacheMemory){
     this(imageWorkspace, res, MAX_WIDTH, MAX_HEIGHT, isCacheMemory);
    }
    /**
     * 
     * @param res
     * @param width
     * @param height
     * @param isCacheMemory 是否需要缓存到内存
     */
    public LoadImageResource(ImageWorkspace imageWorkspace,int res, int width, int height,boolean isCacheMemory){
        super(imageWorkspace, width, height, isCacheMemory, false, false);
        mResource = res;
    }
    
    @Override
    public boolean isComplete() {
        // Zero and negative ids count as missing, so a loadable id must be positive.
        if(mResource > 0){
            return true;
        }else{
            return false;
        }
    }
    @Override
    public String getCacheKey() {
        if (mCacheKey == null) {
            // Built once on the first call: id 5 at 960 by 960 hashes the prefix followed by
            // "5960960". The key leaves out isCut.
            mCacheKey = Utils.hashKeyForDisk(RESOURCE_FLAG + mResource + width + height);
        }
        return mCacheKey;
    }
    @Override
    public String getSrcKey() {
        if (mSrcKey == null) {
            mSrcKey = Utils.hashKeyForDisk(RESOURCE_FLAG + mResource);
        }
        return mSrcKey;
    }
    public int getResource() {
        return mResource;
    }
}
