/*
 * Helpers for downloads and uploads: free-space lookup, extension parsing, writing bytes or a
 * compressed bitmap to a new file, and deleting files or folder contents. New files are named by
 * the current time in milliseconds through getTimeMillisFileName, so two saves in the same
 * millisecond in one folder get the same name. Deletion goes through the recursive delete in the
 * utils FileUtil.
 */
package com.quanora.framework.basiclibrary.http.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载、上传用到的文件方法
 */
public class FileUtil {

	/**
	 * 路径所在磁盘的可用空间（字节），路径不存在时取最近的已存在的上级目录
	 */
	public static long getSDFreeSize(String path) {
		// Walks up from a path that does not exist yet, such as a download folder about to be
		// created, to the nearest existing ancestor. A relative path is made absolute first, and 0
		// comes back only when no ancestor exists at all.
		File file = new File(path == null ? "" : path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file == null ? 0 : file.getUsableSpace();
	}

	/**
	 * 文件名（或地址的最后一段）的后缀名，不含点；没有后缀时为空串
	 */
	public static String getExtensionName(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Only the part after the last slash is examined, so "a.b/c" has no extension, and
		// "x/file." gives an empty string because its dot is last.
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * 以当前时间毫秒数作文件名（不含后缀）
	 */
	public static String getTimeMillisFileName() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 把内容存入目录下的新文件（时间毫秒数.后缀）
	 * @return 文件全路径，失败为 null
	 */
	public static String saveFile(String savePath, String fileExt, byte[] fileContents) {
		File dir = new File(savePath);
		dir.mkdirs();
		String name = getTimeMillisFileName();
		if (!Tools.isEmpty(fileExt)) {
			name += "." + fileExt;
		}
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates any existing file of the same name before writing.
			out = new FileOutputStream(file);
			out.write(fileContents);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 压缩图片存入目录（png 后缀存 PNG，其它存质量 80 的 JPEG）
	 * @return 压缩后文件的路径
	 */
	public static String compressImagePath(Bitmap bitmap, String folderPath, String fileType) throws IOException {
		Bitmap.CompressFormat format = "png".equalsIgnoreCase(fileType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		// An empty type falls back to the jpg suffix and JPEG format. Any other non-png type, such
		// as webp, is still written as JPEG but keeps its own suffix.
		File file = new File(folderPath, getTimeMillisFileName() + "." + (Tools.isEmpty(fileType) ? "jpg" : fileType));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(format, 80, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 文件所在目录的路径
	 */
	public static String getFolderPath(String filePath) {
		return new File(filePath).getAbsoluteFile().getParent();
	}

	/**
	 * 删除文件或目录下的内容
	 * @param path null 时不处理
	 * @param deleteThis 目录时是否连目录本身一起删除（文件总是删除）
	 */
	public static void deleteFile(String path, boolean deleteThis) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		// With deleteThis false a directory is emptied but kept. A plain file or a missing path
		// takes the else branch and is deleted outright.
		if (file.isDirectory() && !deleteThis) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child.getAbsolutePath());
				}
			}
		} else {
			delete(path);
		}
	}

	/**
	 * 删除文件或目录（递归）
	 */
	public static boolean delete(String path) {
		return com.quanora.framework.basiclibrary.utils.FileUtil.delete(path);
	}
}
