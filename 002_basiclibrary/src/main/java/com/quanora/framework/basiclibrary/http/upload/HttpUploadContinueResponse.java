/*
 * Holds the result of a chunked upload: the stored file name, its hash and a download URL. The
 * JSON constructor fills these in from the final make-file reply. The public three-argument
 * constructor hands a continuation request to HttpResponse for the steps in between, and leaves
 * these fields empty.
 */
package com.quanora.framework.basiclibrary.http.upload;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUploadContinueResponse extends HttpResponse {
	private String mFileName  = "";// 上传的文件的名字
	private String mHash  = "";// 文件的hash值
	private String mDownloadUrl  = "";// 成功上传之后生成的文件的下载地址
	
	public static final String KEY_FILE_NAME = "key"; 
	public static final String KEY_HASH = "hash"; 
	
	
	protected HttpUploadContinueResponse(int orderStateCode, HttpRequest request) {
		super(orderStateCode, request);
	}
	
	protected HttpUploadContinueResponse(int orderStateCode, HttpRequest request,JSONObject jsonData,String hostUrl) {
		super(orderStateCode, request);
		try {
			mFileName = jsonData.getString(KEY_FILE_NAME);
			// With host URL h and key k the download address is h/k; without a host URL it is k
			// alone. A JSONException stops filling partway, so a missing hash leaves mHash empty
			// while the name and URL are already set.
			if(hostUrl != null){
			mDownloadUrl = hostUrl + "/" + mFileName;//文件路径拼接
			}else{
				mDownloadUrl = mFileName;
			}
			mHash = jsonData.getString(KEY_HASH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private HttpUploadContinueResponse(int orderStateCode, HttpRequest request,
			String fileName, String mHash, String downloadUrl) {
		super(orderStateCode, request);
		this.mFileName = fileName;
		this.mHash = mHash;
		this.mDownloadUrl = downloadUrl;
	}

	public HttpUploadContinueResponse(int orderStateCode,
			HttpRequest requst, HttpRequest httpContinueRequest) {
		super(orderStateCode,requst,httpContinueRequest);
	}

	public String toString() {
		return "文件已经上传     文件名称:" + mFileName + "  mHash:" + mHash + "  文件地址:" + mDownloadUrl;
	}

	@Override
	public HttpResponse createSameResponse(HttpRequest request) {
		return new HttpUploadContinueResponse(getStateCode(),request,mFileName,mHash,mDownloadUrl);
	}

	public String getFileName() {
		return mFileName;
	}

	public String getHash() {
		return mHash;
	}

	/** 获得 上传图片成功后 ，返回 图片地址 ，包括 bucketName 和 桶内路径 */
	public String getDownloadUrl(){
		return mDownloadUrl;
	}
	
}
