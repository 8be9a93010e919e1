/*
 * Reads a whole response stream and gunzips it before returning the bytes, unless the request's
 * transfer type is the normal one.
 */
package com.quanora.framework.basiclibrary.http.util;

import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * 读取服务器返回的数据，按请求的数据传输类型处理
 */
public class DesecUtil {

	/**
	 * 读完返回体；DATA_TRANSFERS_TYPE_NORMAL(100) 原样返回，其它类型为 gzip 压缩的数据，解压后返回
	 */
	public static byte[] uncompressByteArrary(InputStream is, HttpURLConnection conn, HttpActionRequest request) throws IOException {
		// The stream is first read fully into memory; for gzip, the decompressor then reads from
		// that byte array.
		byte[] data = FileUtil.readStream(is);
		if (request.getDataTransfersType() == HttpActionRequest.DATA_TRANSFERS_TYPE_NORMAL) {
			return data;
		}
		// Data that is not gzip in a non-normal mode makes GZIPInputStream throw a ZipException,
		// which is an IOException.
		return FileUtil.readStream(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
