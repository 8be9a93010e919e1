/*
 * A checked wrapper for an exception thrown by a listener callback; the original exception is kept
 * as the cause.
 */
package com.quanora.framework.basiclibrary.http;

/**
 * 回调监听时发生的异常（包装监听抛出的异常）
 */
public class HttpOperateException extends Exception {

	public HttpOperateException(Exception e) {
		super(e);
	}
}
