/*
 * Load request for a network image given either as a full URL or as a bare name that a
 * TokenCallback turns into an address. getDownloadUrl picks the form: full URLs are passed through
 * or given size parameters, and bare names get a server style that getStyleName chooses from the
 * width and the cut flag. The style constants also serve LoadImage's width helpers. Both keys are
 * hashed from the URL on first use.
 */
package com.quanora.framework.basiclibrary.bitmapfun.entity;

import com.quanora.framework.basiclibrary.bitmapfun.util.Utils;
import com.quanora.framework.basiclibrary.http.HttpHelper;
import com.quanora.framework.basiclibrary.http.listener.TokenCallback;
import com.quanora.framework.basiclibrary.http.util.Tools;

import java.net.URLDecoder;

public class LoadImageUrl extends LoadImage {
    private static final long serialVersionUID = -419151094685156662L;

    public static final String STYLE_NAME_IMAGE_SMALL = "small"; // 小
    public static final String STYLE_NAME_VIDEO_IMAGE_SMALL = "vset_small"; // 小
    public static final String STYLE_NAME_IMAGE_SMALL_160 = "small160"; // 160
    public static final String STYLE_NAME_IMAGE_SMALL_360 = "small360";
    public static final String STYLE_NAME_IMAGE_SMALL_480 = "small480";
    public static final String STYLE_NAME_IMAGE_SMALL_600 = "small600";
    public static final String STYLE_NAME_IMAGE_SMALL_810 = "small810";
    
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_80 = "smallj80";  // 正方形裁剪
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_120 = "smallj120";
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_160 = "smallj160";
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_200 = "smallj200";
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_270 = "smallj270";
    
    private String mUrl = null;
    private String mCacheKey = null;
    private String mSrcKey = null;

    /**
     * The shorter constructors enable both memory and storage caching, and the two-flag form also
     * falls back to 960 by 960.
     */
    public LoadImageUrl(ImageWorkspace imageWorkspace,String url, int width, int height){
        this(imageWorkspace,url,true,true,width,height,false);
    }
    
    public LoadImageUrl(ImageWorkspace imageWorkspace,String url, int width, int height, boolean isNeedCut){
        this(imageWorkspace,url,true,true,width,height,isNeedCut);
    }

    public LoadImageUrl(ImageWorkspace imageWorkspace,String url,boolean cacheMemoryAvailable, boolean cacheStoregeAvailable){
        this(imageWorkspace,url,cacheMemoryAvailable,cacheStoregeAvailable,MAX_WIDTH,MAX_HEIGHT,false);
    }
    
    public LoadImageUrl(ImageWorkspace imageWorkspace,String url,boolean cacheMemoryAvailable, boolean cacheStoregeAvailable, int width, int height, boolean isNeedCut){
        super(imageWorkspace,width, height, cacheMemoryAvailable, cacheStoregeAvailable, isNeedCut);
        mUrl = url;
    }
    
    @Override
    public boolean isComplete() {
        if(!Tools.isEmpty(mUrl)){
            return true;
        }
        return false;
    }
    
    @Override
    public String getCacheKey() {
        if (mCacheKey == null) {
            // Built once, so later calls to setWidth, setHeight or setCut do not change it; the
            // source key below uses the URL alone.
            mCacheKey = Utils.hashKeyForDisk(mUrl + width + height + isCut);
        }
        return mCacheKey;
    }
    
    @Override
    public String getSrcKey() {
        if (mSrcKey == null) {
            mSrcKey = Utils.hashKeyForDisk(mUrl);
        }
        return mSrcKey;
    }
    
    private String getStyleName(int width, boolean isNeedCut){
        // Without cutting, picks the nearer of the two neighbouring styles, with ties going up:
        // 540 gives small600, 500 gives small480 and 260 gives small360. Anything from 600 up to
        // but not including 810 gives small600.
        if(!isNeedCut){
            if(width >= 810){
                return STYLE_NAME_IMAGE_SMALL_810;
            }else if(width > 600){
                return STYLE_NAME_IMAGE_SMALL_600;
            }else if(width >= 480){
                if(Math.abs(width - 600) <= Math.abs(width - 480)){
                    return STYLE_NAME_IMAGE_SMALL_600;
                }else{
                    return STYLE_NAME_IMAGE_SMALL_480;
                }
            }else if(width >= 360){
                if(Math.abs(width - 480) <= Math.abs(width - 360)){
                    return STYLE_NAME_IMAGE_SMALL_480;
                }else{
                    return STYLE_NAME_IMAGE_SMALL_360;
                }
            }else if(width >= 160){
                if(Math.abs(width - 360) <= Math.abs(width - 160)){
                    return STYLE_NAME_IMAGE_SMALL_360;
                }else{
                    return STYLE_NAME_IMAGE_SMALL_160;
                }
            }else if(width >= 100){
                return STYLE_NAME_IMAGE_SMALL;
            }else{
                return STYLE_NAME_IMAGE_SMALL;
            }
        }else{
            // With cutting, rounds down to the square styles instead: 250 gives smallj200, and
            // anything under 120 gives smallj80.
            if(width >= 270){
                return STYLE_NAME_CLIP_IMAGE_SMALL_270;
            }else if(width >= 200){
                return STYLE_NAME_CLIP_IMAGE_SMALL_200;
            }else if(width >= 160){
                return STYLE_NAME_CLIP_IMAGE_SMALL_160;
            }else if(width >= 120){
                return STYLE_NAME_CLIP_IMAGE_SMALL_120;
            }else{
                return STYLE_NAME_CLIP_IMAGE_SMALL_80;
            }
        }
    }
    
    /**
     * 获取缓存的KEY
     * @param url
     * @param style
     * @return
     */
    public static String getCacheKey(String url, String style) {
        // Plain concatenation without hashing, unlike the instance getCacheKey, which hashes.
        if (style != null) {
            return url + style;
        } else {
            return url;
        }
    }

    public static String getCacheKey(String url, int width, int height, boolean isNeedCut) {
        // Only a size with both sides positive and neither side equal to 960 extends the key. For
        // example, 300 by 200 uncut gives the URL plus "300200false", while 960 by 500 or 0 by 200
        // give the URL alone.
        if ((width > 0) && (height > 0) && (width != MAX_WIDTH) && (height != MAX_HEIGHT)) {
            return url + width +height +isNeedCut; 
        } else {
            return url;
        }
    }
    
    public String getUrl() {
        return mUrl;
    }

    /**
     * 获取最终下载的地址
     * 
     * @param tokenCallback 获取下载地址
     * @return
     */
    public String getDownloadUrl(TokenCallback tokenCallback) {
        String tempUrl = getUrl();
        String resultUrl = null;
        if (HttpHelper.hasProtocol(tempUrl)) { // 是否为完整的URL
            int width = getWidth();
            int height = getHeight();
            // A URL that HttpHelper.hasProtocol accepts is returned untouched unless both sides
            // are positive and isQiNiuImageUrl matches; only then are size parameters added.
            if (!(width > 0 && height > 0) || (!isQiNiuImageUrl(tempUrl))) {
                resultUrl = tempUrl; 
            } else {
                // Any existing query string is dropped before the size parameters are appended.
                // For example, a URL ending a.jpg?v=1 at 300 by 200 uncut becomes one ending
                // a.jpg?imageView2/2/w/300/h/200, and a cut request uses 1 in place of 2.
                if (tempUrl.contains("?")) {
                    int index = tempUrl.indexOf("?");
                    tempUrl = tempUrl.substring(0, index);
                }
                if (isCut) {
                    resultUrl = new StringBuilder(tempUrl).append("?").append("imageView2/1/w/").append(width).append("/h/")
                            .append(height).toString();
                } else {
                    resultUrl = new StringBuilder(tempUrl).append("?").append("imageView2/2/w/").append(width).append("/h/")
                            .append(height).toString();
                }
            }
        } else { //如果不是完整路径url,将url拼成完整地址
            // tokenCallback is used only on this branch, so it may be null when the URL has a
            // protocol. A null address from it makes the method return null; otherwise the address
            // is URL-decoded.
            String downloadUrl =  tokenCallback.getDownloadUrl(tempUrl, getStyleName(getWidth(), isCut));
            if(downloadUrl != null){
                resultUrl = URLDecoder.decode(downloadUrl);
            }
        }

        return resultUrl;
    }

    /**
     * 是否七牛图片地址
     * 
     * @param url
     * @return
     */
    public static boolean isQiNiuImageUrl(String url) {
        // A substring test anywhere in the URL rather than a host comparison, so matching text in
        // the path or query also counts.
        if ((url != null) && ((url.contains("qiniudn")) || url.contains("images.example"))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "LoadImageUrl [mUrl=" + mUrl + ", width=" + width + ", height=" + height + ", cacheMemoryAvailable="
                + cacheMemoryAvailable + ", cacheStoregeAvailable=" + cacheStoregeAvailable + "]";
    }
}
