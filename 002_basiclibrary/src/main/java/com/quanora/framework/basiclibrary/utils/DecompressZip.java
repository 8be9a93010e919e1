/*
 * Extracts every entry of a zip archive into a target folder, reading the archive either from a
 * file path or from a stream the caller supplies. Folders are created as needed, and files with
 * the same name are overwritten. unzip reports its outcome as the string "0" or "1" instead of
 * throwing, and logs failures through PALog.
 */
package com.quanora.framework.basiclibrary.utils;

import com.quanora.framework.basiclibrary.log.PALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把 zip 解压到目录
 */
public class DecompressZip {

	private static final String TAG = "DecompressZip";

	private final String mZipPath;

	private final InputStream mZipStream;

	private final String mTargetDir;

	/**
	 * @param zipPath zip 文件路径
	 * @param targetDir 解压到的目录
	 */
	public DecompressZip(String zipPath, String targetDir) {
		mZipPath = zipPath;
		mZipStream = null;
		mTargetDir = targetDir;
	}

	/**
	 * @param zipStream zip 数据，解压后关闭
	 * @param targetDir 解压到的目录
	 */
	public DecompressZip(InputStream zipStream, String targetDir) {
		mZipPath = null;
		mZipStream = zipStream;
		mTargetDir = targetDir;
	}

	/**
	 * 解压，已有的同名文件被覆盖
	 * @return "0" 成功，"1" 失败
	 */
	public String unzip() {
		ZipInputStream zis = null;
		try {
			// A supplied stream takes precedence. With a path, a missing file throws
			// FileNotFoundException, which is an IOException and is caught below.
			zis = new ZipInputStream(mZipStream != null ? mZipStream : new FileInputStream(mZipPath));
			File dir = new File(mTargetDir);
			dir.mkdirs();
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list a file without a separate entry for its folder, so the
				// parent is created first.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// ZipInputStream.read returns -1 at the end of the current entry, not of the
					// archive, so this loop copies exactly one entry.
					while ((len = zis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
			return "0";
		} catch (IOException e) {
			PALog.e(TAG, "unzip failed: " + e);
			return "1";
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (mZipStream != null) {
				try {
					mZipStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
