/*
 * Result handed to a load listener: the status, the decoded output size and the request that
 * produced it.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

/**
 * 封装图层缓存加载完成后的图片信息
 */
public class LoadImageResponse{
	public static final int LOAD_SUCCESS  = 200;
	public static final int LOAD_FAILD  = 300;
	
    private LoadImage mLoadImage = null;
    private int mOutWidth = 0;  // 输出图片的宽度
    private int mOutHeight = 0; // 输出图片的高度
    /**
     * Starts as failure, though the only constructor always sets it from its argument.
     */
    private int mStatus = LOAD_FAILD;

    public LoadImageResponse(int status, int outWidth, int outHeight, LoadImage loadImage){
    	this.mStatus = status;
        this.mOutWidth = outWidth;
        this.mOutHeight = outHeight;
        this.mLoadImage = loadImage;
    }

	public LoadImage getLoadImage() {
		return mLoadImage;
	}

	public int getOutWidth() {
		return mOutWidth;
	}

	public int getOutHeight() {
		return mOutHeight;
	}
	
	public int getStatus(){
		return mStatus;
	}


	/***
	 * 创建加载失败的默认响应
	 * @return
	 */
	public static LoadImageResponse createErrorResponse(LoadImage loadImage){
		// Failure responses report -1 for both output sizes, so a failed load shows as status 300
		// with negative sizes.
		return new LoadImageResponse(LOAD_FAILD, -1, -1, loadImage);
	}

	@Override
	public String toString() {
		// Needs a non-null LoadImage because it reads that request's cache key; finishDownload
		// logs every response this way.
		return "  mStatus:"+mStatus+"  mOutWidth:"+mOutWidth +"  mOutHeight:"+mOutHeight +"  "+mLoadImage.getCacheKey();
	}
    
    
}
