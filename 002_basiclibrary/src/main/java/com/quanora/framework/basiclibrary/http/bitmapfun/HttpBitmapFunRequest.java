/*
 * Downloads a URL into a given file and resumes from the bytes already in it. onPreExecute()
 * deletes anything at the target that is not a regular file and then creates the file.
 * onPreExecute(conn) uses the current file length as the resume offset and asks for the rest with
 * a Range header. onDoingExecute streams the body into the file through a RandomAccessFile and
 * posts progress after each chunk. mHasDownload carries the offset between the two hooks, and
 * onPostExecute closes mRandomAccessFile again.
 */
package com.quanora.framework.basiclibrary.http.bitmapfun;

import android.os.Handler;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.HttpThread;
import com.quanora.framework.basiclibrary.http.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * <p>Title: 自定义HttpRequet实现文件下载业务，支持断点下载</p>
 */
public class HttpBitmapFunRequest extends HttpRequest {
    private File mFile;
    private long mHasDownload;
    private RandomAccessFile mRandomAccessFile;

    public HttpBitmapFunRequest( String url, File file, Handler handler, String method) {
        super(url, handler, method);
        mFile = file;
    }

    @Override
    public int getFirstLevel() {
        return 2;
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        // A path that exists but is not a regular file, such as a directory, is deleted first so
        // that createNewFile can make a plain file there; a missing path is left as it is.
        if (!mFile.isFile()) {
            mFile.delete();
        }
        if (!mFile.exists()) {
            try {
                // Returning null lets the request go ahead; a file that cannot be created ends the
                // request here with state 4.
                if (mFile.createNewFile()) {
                    return null;
                } else {
                    return new HttpBitmapFunResponse(mFile.length(), -1, 4, this);
                }
            } catch (Exception e) {
                return new HttpBitmapFunResponse(mFile.length(), -1, 4, this);
            }

        }
        return null;
    }

    @Override
    public void onPreExecute(HttpURLConnection conn) throws Exception {
        // The length is read before connecting, so an existing 4096-byte file sends "Range:
        // bytes=4096-" and an empty file sends no Range header.
        mHasDownload = mFile.length();
        if (mHasDownload > 0) {
            conn.setRequestProperty("Range", "bytes=" + mHasDownload + "-");
        }
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection conn) throws Exception {
        int responseCode = conn.getResponseCode();
        int total = conn.getContentLength();
        // Free space must be greater than the announced body length; otherwise nothing is written
        // and state 4 is returned.
        if (FileUtil.getSDFreeSize(mFile.getParent()) > total) {
            // A 206 reply carries only the remainder, so the stored bytes are added to the total:
            // 4096 stored plus a 1000-byte body gives 5096.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL)//支持断点下载
                total = (int) (total + mHasDownload);
            else {//不支持断点下载
                // Any other status sends the whole body, so the file is emptied and writing
                // restarts at offset 0.
                mHasDownload = 0;
            }
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            mRandomAccessFile = new RandomAccessFile(mFile, "rw");
            mRandomAccessFile.seek(mHasDownload);
            // setLength cuts off anything past the offset, so a restart from 0 empties the file
            // before it is rewritten.
            mRandomAccessFile.setLength(mHasDownload);
            try {
                int BUFFER_SIZE = 1024;
                byte[] buf = new byte[BUFFER_SIZE];
                int len = 0;
                while ((len = bis.read(buf, 0, BUFFER_SIZE)) > 0) {
                    mHasDownload += len;
                    mRandomAccessFile.write(buf, 0, len);
                    // Progress counts include the bytes from earlier runs, which matches the
                    // adjusted total.
                    HttpThread.postUploadProgress(this, mHasDownload, total);
                }
            } catch (SocketTimeoutException e) {
                // A read timeout keeps the bytes written so far and returns state 6 with the
                // current file length, so the next onPreExecute(conn) resumes from there.
                return new HttpBitmapFunResponse(mFile.length(), total, 6, this);
            } finally {
                mRandomAccessFile.close();
            }

            HttpBitmapFunResponse response;
            // When the server gives no usable Content-Length, the final file length is used as the
            // total.
            if (total == -1 || total == 0) {
                response = new HttpBitmapFunResponse(mFile.length(), mFile.length(), 0, this);
            } else {
                response = new HttpBitmapFunResponse(mFile.length(), total, 0, this);
            }

            return response;
        } else {
            //手机内存卡空间不足，返回错误
            return new HttpBitmapFunResponse(mFile.length(), total, 4, this);
        }
    }

    @Override
    public void onPostExecute(boolean succ) {
        // The finally block in onDoingExecute closes the file too; this close also covers the case
        // where seek or setLength throws before that try block begins.
        if (mRandomAccessFile != null) {
            try {
                mRandomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public HttpResponse createErrorResponse(int errorCode, HttpRequest httpTask) {
        // Always reports state 1 with -1 for the first two arguments, whatever errorCode is
        // passed.
        return new HttpBitmapFunResponse(-1, -1, 1, this);
    }

    @Override
    public int getRequestType() {
        return 1;
    }
}
