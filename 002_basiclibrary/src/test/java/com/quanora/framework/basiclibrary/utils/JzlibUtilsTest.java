/*
 * Round-trips 500 copies of a short JSON string through JzlibUtils. It requires the compressed
 * form to be under a tenth of the input size, and the uncompressed bytes to match the input
 * exactly.
 */
package com.quanora.framework.basiclibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Zlib compress / uncompress round trip. */
public class JzlibUtilsTest {

	@Test
	public void compressThenUncompressGivesTheData() throws Exception {
		byte[] text = "{\"flag\":\"1\",\"msg\":\"成功\"}".repeat(500).getBytes(StandardCharsets.UTF_8);
		byte[] compressed = JzlibUtils.compressfile(text);
		assertTrue(compressed.length < text.length / 10);
		assertArrayEquals(text, JzlibUtils.uncompressfile(compressed));
	}
}
