/*
 * A HashMap subtype that adds no behavior of its own.
 */
package com.quanora.framework.basiclibrary.http.util;

import java.util.HashMap;

/**
 * 解析 XML 结果用的 Map（PADataHandler）
 */
public class PAHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
