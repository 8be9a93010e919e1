/*
 * Compresses and decompresses whole byte arrays in memory with a JZlib ZStream. Both methods point
 * next_in and avail_in at the full input and next_out and avail_out at a preallocated array, then
 * call with Z_SYNC_FLUSH. That flushes output to a byte boundary without writing a stream end.
 * compressfile makes a single deflate call into a buffer sized from the input. uncompressfile
 * loops over inflate, draining its fixed buffer into a list each round until the input is used up.
 */
package com.quanora.framework.basiclibrary.utils;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.util.ArrayList;
import java.util.List;

/**
 * JZlib压缩方法
 * @see com.jcraft.jzlib.ZStream#deflateInit(int)
 * @see com.jcraft.jzlib.ZStream#deflate(int)
 * @see com.jcraft.jzlib.ZStream#inflate(int)
 * @see com.jcraft.jzlib.ZStream#inflateInit
 */
public class JzlibUtils {

	// 压缩参数
	public static final int COMPRESSION_NONE = 0;
	/**
	 * These are zlib levels for deflateInit: 0 stores only, 1 is fastest, 9 is smallest, and -1
	 * picks the library default; only COMPRESSION_MAX is used here.
	 */
	public static final int COMPRESSION_MIN = 1;
	public static final int COMPRESSION_MAX = 9;
	public static final int COMPRESSION_DEFAULT = -1;
	
	/**
	 * 压缩数据
	 * @param data 数据源
	 * @return 压缩后等数据
	 * @throws Exception
	 */
	public static byte[] compressfile(byte[] data) throws Exception {

		// 初始化jzlib压缩流
		ZStream zStream = new ZStream();
		zStream.deflateInit(COMPRESSION_MAX);

		// 申请输入输出缓冲区
		byte inBytes[] = data;
		// Leaves room for input that does not shrink: 0.1% growth plus 13 bytes. For 1000 input
		// bytes this gives round(1001.0)+1+12 = 1014.
		int outByteSize = (int) Math.round(inBytes.length * 1.001) + 1 + 12;
		byte outBytes[] = new byte[outByteSize];

		// 写入输入缓冲区同时更改对应变量
		zStream.next_in = inBytes;
		zStream.next_in_index = 0;
		zStream.avail_in = inBytes.length;

		// 初始化输出缓冲区同时更改对应变量
		zStream.next_out = outBytes;
		zStream.next_out_index = 0;
		zStream.avail_out = outBytes.length;

		
		// 处理文件（flush模式为2）
		int retval = zStream.deflate(JZlib.Z_SYNC_FLUSH);

		// Only Z_OK counts as success. next_out_index marks how much of outBytes was written, and
		// only those bytes are copied, so no unused tail reaches the caller.
		if (retval == JZlib.Z_OK) {
			// 返回值为0时输出缓冲区的数据就是合法的。
			byte[] returnBytes = new byte[zStream.next_out_index];
			for (int i = 0; i != zStream.next_out_index; i++)
				returnBytes[i] = outBytes[i];
			
			return returnBytes;
		} else {
			inBytes = null;
			outBytes = null;
			throw new Exception("Compression failed with return value : " + retval);
		}
	}

	/**
	 * 解压缩数据
	 * @param data 数据源
	 * @return 解压缩后等数据
	 * @throws Exception
	 */
	public static byte[] uncompressfile(byte[] data) throws Exception {
		// 初始化jzlib压缩流
		ZStream zStream = new ZStream();
		zStream.inflateInit();

		// 申请输入输出缓冲区
		byte inBytes[] = data;
		// The buffer starts at twice the input length and is never grown; larger results are
		// handled by draining it repeatedly in the loop below.
		byte outBytes[] = new byte[inBytes.length * 2];

		// 写入输入缓冲区同时更改对应变量
		zStream.next_in = inBytes;
		zStream.next_in_index = 0;
		zStream.avail_in = inBytes.length;

		// 初始化输出缓冲区同时更改对应变量
		zStream.next_out = outBytes;
		zStream.next_out_index = 0;
		zStream.avail_out = outBytes.length;

		// 处理文件，输出缓冲区满时分段收集
		int retval = 0;
		// Output from every round is kept here in order, because one buffer may not hold the whole
		// decompressed result.
		List<Byte> byteArrayList = new ArrayList<Byte>();
		while (true) {
			retval = zStream.inflate(JZlib.Z_SYNC_FLUSH);

			switch (retval) {
			case JZlib.Z_BUF_ERROR:
			// Z_BUF_ERROR is handled like Z_OK because it signals that no progress was possible,
			// for example a full output buffer, which the code empties before the next call.
			case JZlib.Z_OK:

				for (int i = 0; i != zStream.next_out_index; i++)
					byteArrayList.add(outBytes[i]);

				// 为下一次调用重置zstream的变量
				zStream.next_out_index = 0;
				zStream.avail_out = outBytes.length;

				// finish
				if (zStream.avail_in <= 0) {
					byte[] returnBytes = new byte[byteArrayList.size()];
					for (int i = 0; i != byteArrayList.size(); i++) {
						returnBytes[i] = byteArrayList.get(i);
					}
					return returnBytes;
				}
				break;

			default:
				// Any other return code, such as a data error, drops the collected output and
				// throws, adding zStream.msg to the message when it is set.
				byteArrayList.clear();
				byteArrayList = null;
				if (zStream.msg != null)
					throw new Exception("Unknown error. Error code : " + retval + " and message : " + zStream.msg);
				else
					throw new Exception("Unknown error. Error code : " + retval);
			}
		}
	}
}
