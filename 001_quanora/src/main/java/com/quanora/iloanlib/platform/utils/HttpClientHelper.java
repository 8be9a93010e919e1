/*
 * Provides one lazily built, process-wide Apache HttpClient backed by a connection pool. Both
 * connect and read use a 30-second timeout. Plain http goes through the library's plain socket
 * factory. For https, the nested factory opens a TCP socket, wraps it with the platform's default
 * SSLSocketFactory, completes the handshake and verifies the host name before the pool uses the
 * socket.
 */
package com.quanora.iloanlib.platform.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * 共用一个HttpClient（连接池），HttpGetTask/HttpPostTask等用完后只关闭过期连接
 */
public class HttpClientHelper {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIME_OUT = 30 * 1000;

	private static HttpClient httpClient;

	/**
	 * synchronized so that concurrent first calls build only one client. Every later call returns
	 * that same instance.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// httpclient默认的SSLConnectionSocketFactory用到Android自带的同名org.apache.http.conn.ssl类，不能加载，https用系统的SSL
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new HttpsSocketFactory())
					.build();
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(registry);
			// 复用池中的连接前先检查它是否已被服务器关闭
			connManager.setValidateAfterInactivity(1);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIME_OUT)
					.setSocketTimeout(TIME_OUT)
					.build();
			httpClient = HttpClients.custom()
					.setConnectionManager(connManager)
					.setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}

	private static class HttpsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			// Connects through the plain factory, then layers TLS on the connected socket, passing
			// the host name for the handshake and the name check.
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose true makes closing the SSL socket also close the underlying TCP socket.
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			// 校验证书中的主机名
			sslSocket.startHandshake();
			// Verification needs the session, so it must run after the handshake has completed.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				// The socket is closed before throwing so that a rejected connection is not left
				// open.
				sslSocket.close();
				throw new SSLPeerUnverifiedException("host name mismatch: " + target);
			}
			return sslSocket;
		}
	}
}
