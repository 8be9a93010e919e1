/*
 * Offset arithmetic for chunked upload. Every position comes from the count of bytes already
 * uploaded, so an upload can resume from that count alone. nextChunk combines the current block's
 * start and length to read the next chunk without crossing into the next block, and getCheckSums
 * builds the body of the final request.
 */
package com.quanora.framework.basiclibrary.http.upload;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 分块上传的计算：文件按 4M 分成大块（mkblk），每个大块再按 256K 分成小块（bput）。
 * 位置和长度都由已上传的字节数算出，块序号只作参考。
 */
public class HttpUploadUtil {
	/**
	 * 上传服务器地址（设置项，默认指向本机的替身服务器）
	 */
	public static String UP_HOST = "http://localhost:18080/upload";

	static final int BLOCK_SIZE = 4 * 1024 * 1024;
	static final int CHUNK_SIZE = 256 * 1024;

	/**
	 * 大块的数目，最后一块可以不足 4M
	 */
	static int getBlockCount(long fileLength) {
		// Ceiling division: a 9 MiB file gives 3 blocks, and an empty file gives 0.
		return (int) ((fileLength + BLOCK_SIZE - 1) / BLOCK_SIZE);
	}

	/**
	 * 已上传 hasUploadBytes 时所在大块的长度
	 */
	static long makeBlockLength(long hasUploadBytes, long fileLength, int curBlockIndex, int blockCount) {
		// Rounds down to the start of the current block: with 5 MiB of 9 MiB uploaded, the start
		// is 4 MiB and the length 4 MiB, and with 8 MiB uploaded the length is the last 1 MiB.
		long blockStart = hasUploadBytes / BLOCK_SIZE * BLOCK_SIZE;
		return Math.min(BLOCK_SIZE, fileLength - blockStart);
	}

	/**
	 * 下一个小块在其大块内的偏移
	 */
	static long getBlockOffset(long hasUploadBytes, long fileLength, int curBlockIndex, int blockCount) {
		return hasUploadBytes % BLOCK_SIZE;
	}

	/**
	 * 已上传到大块的末尾（或文件末尾）
	 */
	static boolean isBlockEnd(long hasUploadBytes, long fileLength, int blockCount, int curBlockIndex) {
		// Also true at 0 bytes uploaded, because 0 % BLOCK_SIZE is 0.
		return hasUploadBytes == fileLength || hasUploadBytes % BLOCK_SIZE == 0;
	}

	/**
	 * 从 hasUploadBytes 处读出下一个小块，不跨越大块的边界
	 */
	static byte[] nextChunk(RandomAccessFile file, long hasUploadBytes, long fileLength, int curBlockIndex,
			int blockCount) throws IOException {
		long blockEnd = hasUploadBytes / BLOCK_SIZE * BLOCK_SIZE + makeBlockLength(hasUploadBytes, fileLength, curBlockIndex, blockCount);
		// A chunk is at most 256 KiB and never goes past the block end: with 100 KiB left in the
		// block, it reads 100 KiB. At the end of the file, the length is 0.
		byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, blockEnd - hasUploadBytes)];
		file.seek(hasUploadBytes);
		// readFully throws EOFException if the file is shorter than fileLength says.
		file.readFully(chunk);
		return chunk;
	}

	static String urlsafeEncodeString(byte[] src) {
		// URL-safe alphabet with no line breaks; padding is kept.
		return Base64.encodeToString(src, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * rs-mkfile 的请求体：各大块最后的 checksum，按块的顺序用 "," 连接
	 */
	static byte[] getCheckSums(String[] checkSums) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < checkSums.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(checkSums[i]);
		}
		// Uses the platform default charset.
		return builder.toString().getBytes();
	}
}
