/*
 * File helpers for the library: recursive delete, reading a file or any stream fully into memory,
 * and joining two path pieces with exactly one slash. readStream always closes the stream it is
 * given, so readFileToString leaves no file handle open.
 */
package com.quanora.framework.basiclibrary.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读写、删除、路径拼接
 */
public class FileUtil {

	/**
	 * 删除文件或目录（递归）
	 * @return 删除后是否已不存在
	 */
	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		// listFiles returns null for a folder it cannot list; such a folder is then deleted only
		// if it is already empty.
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A failed delete still counts as success when the file is already gone, as with a missing
		// path.
		return file.delete() || !file.exists();
	}

	/**
	 * 读取文件内容（UTF-8）
	 */
	public static String readFileToString(String path) throws IOException {
		return new String(readStream(readFile(path)), "UTF-8");
	}

	public static InputStream readFile(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/**
	 * 读完输入流并关闭
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}

	/**
	 * 用一个 / 拼接两段路径，例如 ("a/", "/b") 得到 "a/b"
	 */
	public static String splitJointPath(String first, String second) {
		if (first == null || first.length() == 0) {
			return second;
		}
		if (second == null || second.length() == 0) {
			return first;
		}
		// All trailing slashes of the first part and all leading slashes of the second are
		// stripped, so ("a//", "//b") also gives "a/b". An empty part returns the other one
		// unchanged.
		while (first.endsWith("/")) {
			first = first.substring(0, first.length() - 1);
		}
		while (second.startsWith("/")) {
			second = second.substring(1);
		}
		return first + "/" + second;
	}
}
