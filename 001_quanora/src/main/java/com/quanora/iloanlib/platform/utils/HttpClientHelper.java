package com.quanora.iloanlib.platform.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/**
 * 共用一个HttpClient（连接池），HttpGetTask/HttpPostTask等用完后只关闭过期连接
 */
public class HttpClientHelper {

	private static final int TIME_OUT = 30 * 1000;

	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIME_OUT)
					.setSocketTimeout(TIME_OUT)
					.build();
			httpClient = HttpClients.custom()
					.setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}
}
