package com.quanora.framework.basiclibrary.http.listener;

import com.quanora.framework.basiclibrary.http.HttpRequest;

import java.util.HashMap;

public interface TokenCallback {
	String KEY_TOKEN = "Token";
	/**
	 * Etc holds a URL; the upload request takes the bucket name from between its first "//" and
	 * first ".".
	 */
	String KEY_ETC = "Etc";
	String KEY_JID = "jid";
	/** 获取token的回调
	 * @param requst
	 * @return key : Token , value : token的值
	 */
	HashMap<String, String> getToken(HttpRequest requst);
	/**
	 * 通过 下载标识 获得 下载的URL，比如下载图片上的图片
	 * @param downLoadKey 下载标示 
	 * @param path 保存的路径的文件夹 默认为null
	 * @return 下载url 
	 */
	String getDownloadUrl(String downLoadKey, String path);
	
}
