/*
 * Downloads a file into a save directory, reusing a recorded local copy when one exists and
 * optionally resuming a partial file. onPreExecute() first asks DownloadFileSaveUtil for a usable
 * cached path under mCacheXmlUrl, then builds the request URL either from the given address plus
 * style or from a token. onPreExecute(conn) loads the stored record for that key and adds a Range
 * header when resuming is on. onDoingExecute then uses that same record to pick the file and
 * offsets, and streams the body to disk, or to memory for image requests short on space.
 * executeContent records the finished path under the key.
 */
package com.quanora.framework.basiclibrary.http.download;

import android.content.Context;

import com.quanora.framework.basiclibrary.http.HttpHelper;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.HttpThread;
import com.quanora.framework.basiclibrary.http.bitmap.HttpBitmapRequest;
import com.quanora.framework.basiclibrary.http.listener.TokenCallback;
import com.quanora.framework.basiclibrary.http.upload.AuthPolicy;
import com.quanora.framework.basiclibrary.http.util.DownloadFileSaveUtil;
import com.quanora.framework.basiclibrary.http.util.FileUtil;
import com.quanora.framework.basiclibrary.http.util.Tools;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.net.ssl.SSLException;

/**
 * Desc: 下载文件
 * 1.先查本地缓存，没有再下载
 * 2.返回的文件可以为指定存放目录
 * 3.支持断点续传
 * 4.自己构建请求的URL
 */
public class HttpDownloadRequest extends HttpRequest {

    public static final String STYLE_NAME_VIDEO_NORMAL = "android"; //展示样式  普通
    public static final String STYLE_NAME_VIDEO_HIGH = "android_high"; //展示样式  高清
    public static final String STYLE_NAME_VIDEO_LOW = "android_low";
    private final String TAG = "HttpDownloadRequest";
    private final String mSavePath;//下载完成后文件存放保存路径
    private final String mFileName;//下载地址
    private final String mStyleName;//风格类型
    protected String mCacheXmlUrl;//用来保存缓存的url
    protected Context mContext;//上下文

    /**
     * Holds -1 until onDoingExecute reads Content-Length, which is itself -1 when the server sends
     * none.
     */
    protected long mContentLength = -1L;//文件长度

    private final TokenCallback mTokenCallback;//token Callback

    private boolean isNeedContinueDownload = false;//是否需要继续下载
    private DownloadFileSaveUtil.DownloadFileSave mDownloadFileSave;//保存到缓存的对象

    private String mSaveFileName;//保存的文件名称
    private String mSaveFilePath;//保存文件全路径

    //  缺省方式
    public HttpDownloadRequest(Context context, String fileName, String savePath) {
        // A null URL is passed here; the real one is set in onPreExecute().
        super(null, "GET");
        mContext = context;
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = "";
        mTokenCallback = null;//不需要token的策略
        // The cache key starts as the bare file name; setSaveFileName may append to it later.
        mCacheXmlUrl = mFileName;
    }

    //默认 使用策略 默认
    public HttpDownloadRequest(Context context, String fileName, String savePath, TokenCallback tokenCallback) {
        super(null, "GET");
        mContext = context;
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = "";//空，原图
        mTokenCallback = tokenCallback;
        mCacheXmlUrl = mFileName;
    }

    /**
     * 通过网络获取文件
     *
     * @param fileName      下载地址
     * @param savePath      保存文件路径
     * @param styleName     样式
     * @param tokenCallback 验签Callback
     */
    public HttpDownloadRequest(Context context, String fileName, String savePath, String styleName, TokenCallback tokenCallback) {
        super(null, "GET");
        mContext = context;
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = styleName == null ? "" : styleName;
        mTokenCallback = tokenCallback;
        // The style is appended straight onto the key, so "a.jpg" with "android_high" becomes
        // "a.jpgandroid_high".
        if (!Tools.isEmpty(styleName)) {
            mCacheXmlUrl = "" + mFileName + styleName;
        } else {
            mCacheXmlUrl = "" + mFileName;
        }
    }

    public String getStyleName() {
        return mStyleName;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Both checks look at the fields, which the constructors have already turned from null into
     * empty strings.
     */
    @Override
    public boolean isComplete() {
        //URL检查
        if (Tools.isEmpty(mFileName)) {
            PALog.e(TAG, "httpFrame 下载地址不能为空");
            return false;
        }
        //文件保存路径检查
        if (Tools.isEmpty(mSavePath)) {
            PALog.e(TAG, "httpFrame 下载完成后的保存地址不能为空");
            return false;
        }
        return true;
    }

    @Override
    public Object getParamData() {
        return null;
    }

    @Override
    public int getFirstLevel() {
        return mFirstLevel;
    }

    @Override
    public int getRequestType() {
        return 2;
    }

    @Override
    public HttpResponse createErrorResponse(int errorCode, HttpRequest httpTask) {
        return new HttpDownloadResponse(errorCode, httpTask);
    }


    @Override
    public HttpResponse onPreExecute() throws Exception {
        //判断下载路径在本地缓存路径是否有
        if (!(this instanceof HttpBitmapRequest)) {//如果是图片请求就不用咯
            String cacheFilePath = DownloadFileSaveUtil.getUsableCachePath(mContext, mCacheXmlUrl);
            if (cacheFilePath != null) {//有本地缓存,直接使用
                PALog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 已经找到本地路径的文件无需下载");
                // A cached hit returns state 0 with the cached path and ends the method before any
                // URL is built.
                return new HttpDownloadResponse(0, this, cacheFilePath);
            }
        }

        //实际构造出请求的地址
        if (HttpHelper.hasProtocol(mFileName)) {//自己给定的完整数据
            // For a full address, the style is joined after a slash: an address ending in a.jpg
            // with style android_high ends in a.jpg/android_high.
            if (mStyleName != null && mStyleName.length() > 0) {
                this.setUrl(mFileName + "/" + mStyleName);
            } else {
                this.setUrl(mFileName);
            }
        } else {//因为下载未拼url，需要在这里拼
            // A bare name gets its whole URL from the token map's KEY_TOKEN entry, URL-decoded;
            // the style is not added on this path.
            this.setUrl(URLDecoder.decode(getTokenStr()));
        }
        return null;
    }

    /**
     * 获取token对象
     *
     * @return
     * @throws Exception
     */
    private HashMap<String, String> getToken() throws Exception {
        // Without a callback, the default token from AuthPolicy is used; a callback that returns
        // null throws, and the exception leaves onPreExecute().
        if (mTokenCallback == null) {
            return AuthPolicy.getDefaultToken();
        }
        HashMap<String, String> token = mTokenCallback.getToken(this);
        if (token == null) {
            PALog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  threadName:" + Thread.currentThread().getName() + " getToken  token 获取失败");
            throw new Exception("httpFrame getToken  token 获取失败");
        }
        return token;
    }

    /**
     * 获取Token
     *
     * @return
     * @throws Exception
     */
    private String getTokenStr() throws Exception {
        HashMap<String, String> token = getToken();
        if (token != null) {
            return token.get(TokenCallback.KEY_TOKEN);
        } else {
            // This branch is reached only when getToken returns null, which can happen only
            // through AuthPolicy's default token.
            PALog.e(TAG, "httpFrame threadName:" + Thread.currentThread().getName() + " getTokenStr  token 获取失败");
            return null;
        }

    }

    public String getCacheUrl() {
        return mCacheXmlUrl;
    }


    /**
     * Takes the extension from the Content-Disposition file name, or from the original file name
     * when that header is absent or names no file.
     */
    public String getExtension(HttpURLConnection conn) {
        String returnExtension = "";
        //先从Content-Disposition中取文件名
        String fileNamePath = conn.getHeaderField("Content-Disposition");
        if (fileNamePath != null && fileNamePath.contains("filename=")) {
            // Takes the value after `filename=` up to the next `;`, without quotes. For example,
            // `attachment; filename="report.pdf"` gives "report.pdf".
            returnExtension = fileNamePath.substring(fileNamePath.indexOf("filename=") + 9).split(";", 2)[0].replace("\"", "");
        } else {
            returnExtension = getFileName();//原始URL
        }
        returnExtension = FileUtil.getExtensionName(returnExtension);
        return returnExtension;
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection httpConn) throws Exception {
        InputStream httpInStream = httpConn.getInputStream();

        mContentLength = httpConn.getContentLength();

        /**
         * 每次读取最大Byte   100K
         */
        int MAX_READ_BYTES = 1024 * 100;

        /**
         * 每次读取最小Byte   初始10K
         */
        int MIN_READ_BYTES = 1024 * 10;

        // The buffer is 1% of the length, kept between 10 KB and 100 KB. For example, 5,000,000
        // bytes gives 50,000; 500,000 gives 5,000, raised to 10,240; 20,000,000 gives 200,000, cut
        // to 102,400; and an unknown length of -1 gives 0, raised to 10,240.
        int readBytesLength = (int) (mContentLength / 100);

        if (readBytesLength > MAX_READ_BYTES)
            readBytesLength = MAX_READ_BYTES;
        else if (readBytesLength < MIN_READ_BYTES) {
            readBytesLength = MIN_READ_BYTES;
        }

        byte[] buffer = new byte[readBytesLength];
        int len = -1;
        long hasDownload = 0;
        String extension = getExtension(httpConn);
        // Writing to disk needs more free space than the announced length; with no Content-Length
        // (-1), any free space of 0 or more passes.
        if (FileUtil.getSDFreeSize(mSavePath) > mContentLength) {//放内存卡
            PALog.i(TAG, "httpFrame threadName:" + Thread.currentThread().getName() + " onDoingExecute 手机拥有足够内存，先保存进内存卡中");

            int responseCode = httpConn.getResponseCode();

            //直接把文件下载到保存路径中
            File saveFile = null;
            // With no chosen name, the file is named by the current time plus the extension, for
            // example a timestamp followed by ".pdf".
            if (mSaveFileName == null || mSaveFileName.trim().equals("")) {//未指定名称，用时间戳加后缀名
                mSaveFilePath = mSavePath + File.separator + FileUtil.getTimeMillisFileName();
                if (extension != null && extension.length() > 0) {
                    mSaveFilePath += "." + extension;
                }
                // A resumed 206 reply writes back into the path stored in the record instead of
                // the new timestamp name.
                if (isNeedContinueDownload && responseCode == HttpURLConnection.HTTP_PARTIAL) {//续传写进记录中的文件
                    mSaveFilePath = mDownloadFileSave.mFilePath;
                }
                saveFile = new File(mSaveFilePath);
                // createNewFile leaves an existing file untouched, so the partial file keeps its
                // bytes for resuming.
                saveFile.createNewFile();//建文件
            } else {//指定的保存名称
                // A chosen name gives the same path on every run, so a resumed download keeps
                // writing into the same file.
                mSaveFilePath = mSavePath + File.separator + mSaveFileName;
                saveFile = new File(mSaveFilePath);
                saveFile.createNewFile();//建文件
            }
            if (isNeedContinueDownload) {//自己开启断点续传
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {//表示返回206     支持断点续传
                    // When resuming, the offset is the stored byte count and the total becomes the
                    // stored full length, because a 206 reply's Content-Length covers only the
                    // remainder.
                    hasDownload = mDownloadFileSave.mFileLength;
                    mContentLength = mDownloadFileSave.mNetworkFileLength;
                } else {//否则不支持断点 全部重头下载
                    hasDownload = 0;
                }
            } else {//否则不支持断点 全部重头下载
                hasDownload = 0;
            }

            RandomAccessFile raFile = new RandomAccessFile(saveFile, "rw");
            // When not resuming, the save file is emptied and writing starts at offset 0.
            raFile.seek(hasDownload);
            raFile.setLength(hasDownload);
            try {
                while ((len = httpInStream.read(buffer)) != -1) {
                    hasDownload += len;
                    raFile.write(buffer, 0, len);
                    HttpThread.postUploadProgress(this, hasDownload, mContentLength);
                }
            } catch (SocketTimeoutException e) {
                // A timeout or SSL failure saves the path and total under the cache key before
                // rethrowing, so the next run can find a record; other errors are rethrown without
                // saving one.
                DownloadFileSaveUtil.saveFile(mContext, mCacheXmlUrl, new DownloadFileSaveUtil.DownloadFileSave(mSaveFilePath, mContentLength));
                throw new Exception("连接TimeOut");
            } catch (SSLException e) {
                DownloadFileSaveUtil.saveFile(mContext, mCacheXmlUrl, new DownloadFileSaveUtil.DownloadFileSave(mSaveFilePath, mContentLength));
                throw new Exception("网络断开了？");
            } catch (Exception e) {
                throw new Exception("下载失败   IO流处理出错:" + e);
            } finally {
                if (raFile != null) {
                    raFile.close();
                }
            }

            // hasDownload here includes any resumed offset as well as the bytes read in this run.
            return executeContent(mSaveFilePath, extension, hasDownload);
        } else {
            // When space is short, only HttpBitmapRequest instances fall back to buffering the
            // whole body in memory; every other download returns state 4.
            if (this instanceof HttpBitmapRequest) {
                PALog.i(TAG, "httpFrame threadName:" + Thread.currentThread().getName() + " onDoingExecute 手机内存卡空间不足，只能采用内存");
                //此处直接采用内存做处理
                ByteArrayOutputStream byteArraryStream = new ByteArrayOutputStream();
                while ((len = httpInStream.read(buffer)) != -1) {
                    hasDownload += len;
                    HttpThread.postUploadProgress(this, hasDownload, mContentLength);
                    byteArraryStream.write(buffer, 0, len);
                }

                // The buffered bytes go to executeContent, which writes them under mSavePath.
                byte[] fileContents = byteArraryStream.toByteArray();
                byteArraryStream.flush();
                byteArraryStream.close();

                return executeContent(fileContents, extension, hasDownload);//内存
            } else {
                //手机内存卡空间不足，返回错误
                return new HttpDownloadResponse(4, this);
            }
        }
    }

    /**
     * 存文件  没有取缓存
     *
     * @param fileContents  文件内容
     * @param fileExt       文件后缀
     * @param contentLength 文件长度
     * @return
     */
    protected HttpResponse executeContent(byte[] fileContents, String fileExt, long contentLength) {
        // FileUtil.saveFile chooses the file path and returns it; that path is then recorded the
        // same way as a streamed download.
        String savePath = FileUtil.saveFile(mSavePath, fileExt, fileContents);
        return executeContent(savePath, fileExt, contentLength);
    }

    /**
     * 记录已保存的文件  没有取缓存
     *
     * @param savePath      文件路径
     * @param fileExt       文件后缀
     * @param contentLength 文件长度
     * @return
     */
    protected HttpResponse executeContent(String savePath, String fileExt, long contentLength) {
        // The record is stored under mCacheXmlUrl, the same key that onPreExecute() passes to
        // getUsableCachePath.
        DownloadFileSaveUtil.saveFile(mContext, mCacheXmlUrl, new DownloadFileSaveUtil.DownloadFileSave(savePath));
        return new HttpDownloadResponse(0, this, savePath);
    }


    @Override
    public void onPostExecute(boolean succ) {

    }

    public boolean equals(Object o) {
        boolean bRet = false;
        // Equality uses the file name, style and save path only; the save file name, resume flag
        // and token callback are not compared.
        if (o instanceof HttpDownloadRequest) {
            HttpDownloadRequest tempRequest = (HttpDownloadRequest) o;
            if (mFileName.equals(tempRequest.getFileName()) && mStyleName.equals(tempRequest.getStyleName()) && mSavePath.equals(tempRequest.getSavePath())) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 设置 保存文件名称
     *
     * @param saveFileName
     */
    public void setSaveFileName(String saveFileName) {
        this.mSaveFileName = saveFileName;

        // The save file name is appended to the cache key, so it has to be set before execution,
        // and each call appends again: key "a.jpg" with name "b.pdf" becomes "a.jpgb.pdf".
        mCacheXmlUrl = mCacheXmlUrl + saveFileName;

    }

    /**
     * 是否支持断点续传
     *
     * @param needContinueDownload
     */
    public void setNeedContinueDownload(boolean needContinueDownload) {
        // The flag is read in onPreExecute(conn) and onDoingExecute; a resume also needs a stored
        // record for this cache key.
        this.isNeedContinueDownload = needContinueDownload;
    }

    @Override
    public void onPreExecute(HttpURLConnection conn) throws Exception {
        //判断下载路径在本地缓存路径是否有
        mDownloadFileSave = DownloadFileSaveUtil.getFile(mContext, mCacheXmlUrl);
        if (mDownloadFileSave != null) {
            // With resuming on, status 300 in the stored record asks for the rest of the file from
            // the stored byte count. For example, 4096 sends "Range: bytes=4096-".
            if (isNeedContinueDownload && mDownloadFileSave.getDownloaStatus() == DownloadFileSaveUtil.DownloadFileSave.STATUS_PART) {//300 断点续传
                conn.setRequestProperty("Range", "bytes=" + mDownloadFileSave.mFileLength + "-");
            }
        }
    }
}
