/*
 * Checks the resumable upload in two ways: one test sends a real request through HttpConnector to
 * the StubServer, and the other calls HttpUploadContinueRequest's block and chunk arithmetic
 * helpers in HttpUploadUtil directly. The first test sets static settings on HttpUploadUtil and
 * AuthPolicy before it builds the request. Being static, those settings stay in place for any
 * later test in the same JVM. tearDown stops the shared server once, after all tests in the class.
 */
package com.quanora.framework.basiclibrary.http.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpProgressListener;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HttpUploadContinueRequestTest {
    /**
     * 4,194,304 bytes, which the assertions below treat as exactly one upload block, uploaded in
     * 256 KiB (262,144-byte) chunks.
     */
    private static final int MB4 = 4 * 1024 * 1024;

    @AfterClass
    public static void tearDown() {
        StubServer.stop();
    }

    @Test
    public void uploadsAFileOfTwoBlocksWithProgress() throws Exception {
        StubServer.ensureStarted();
        // Points uploads at the stub server's /upload path, so the stored result can be read back
        // with StubServer.uploadedFile.
        HttpUploadUtil.UP_HOST = StubServer.BASE + "/upload";
        AuthPolicy.ACCESS_KEY = "ak";
        AuthPolicy.SECRET_KEY = "sk";
        AuthPolicy.BUCKET = "bmedia";
        AuthPolicy.ETC = "http://bmedia.example.com";
        // The returned file name must start with this prefix, as checked after the upload.
        AuthPolicy.JID = "u20_";
        // 4,194,304 + 300,000 = 4,494,304 bytes, which is one full block plus a 300,000-byte
        // second block.
        byte[] data = new byte[MB4 + 300000];
        // A fixed seed makes the content the same on every run, so any failure can be reproduced.
        new Random(20).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "up.bin");
        Files.write(file.toPath(), data);

        HttpUploadContinueRequest request = new HttpUploadContinueRequest(file.getPath(),
                HttpUploadContinueRequest.FILE_TYPE_OTHER, HttpUploadContinueRequest.BIZ_TYPE_COMM, null);
        // Each onProgress call appends a {done, total} pair, checked after the synchronous send
        // returns.
        final List<long[]> progress = new ArrayList<long[]>();
        request.setHttpListener(new HttpProgressListener() {
            public void onProgress(HttpRequest r, float percent, long done, long total) {
                progress.add(new long[]{done, total});
            }
            public void onHttpBegin(HttpRequest r) {
            }
            public void onHttpFinish(HttpResponse response) {
            }
        });
        HttpUploadContinueResponse response = (HttpUploadContinueResponse) HttpConnector.sendSynHttpRequest(request);

        assertEquals(0, response.getStateCode());
        assertTrue(response.getFileName().startsWith("u20_") && response.getFileName().endsWith(".bin"));
        assertEquals("http://bmedia.example.com/" + response.getFileName(), response.getDownloadUrl());
        // Compares byte for byte what the stub server stored under bucket "bmedia" with the
        // original data.
        assertArrayEquals(data, Files.readAllBytes(StubServer.uploadedFile("bmedia", response.getFileName()).toPath()));
        // The first progress event comes after one 262,144-byte chunk, and it already reports the
        // full file length as the total.
        assertEquals(256 * 1024, progress.get(0)[0]);
        assertEquals(data.length, progress.get(0)[1]);
        assertEquals(data.length, progress.get(progress.size() - 1)[0]);
        // Trace: the first block gives 4,194,304 / 262,144 = 16 events, and the 300,000-byte block
        // splits into 262,144 + 37,856, giving 2 more; the last event is the final mkfile step,
        // for 19 in all.
        assertEquals(19, progress.size()); // 16 + 2 个小块，再加 rs-mkfile
    }

    @Test
    public void blocksAndChunksFollowTheBytesDone() throws Exception {
        // 8,388,608 + 1000 = 8,389,608 bytes: two full blocks plus a 1000-byte third block.
        long len = MB4 * 2L + 1000;
        // Zero bytes give zero blocks, and exactly MB4 gives one, so the count rises only when
        // bytes spill past a block boundary.
        assertEquals(0, HttpUploadUtil.getBlockCount(0));
        assertEquals(1, HttpUploadUtil.getBlockCount(MB4));
        assertEquals(3, HttpUploadUtil.getBlockCount(len));
        assertEquals(MB4, HttpUploadUtil.makeBlockLength(MB4, len, 0, 3));
        // The expected 1000 is 8,389,608 − 8,388,608, the bytes left after the done count passed
        // in as the first argument.
        assertEquals(1000, HttpUploadUtil.makeBlockLength(MB4 * 2L, len, 1, 3));
        // After MB4 + 262,144 bytes done, the offset inside the current (second) block is 262,144.
        assertEquals(262144, HttpUploadUtil.getBlockOffset(MB4 + 262144, len, 1, 3));
        // A block ends when done lands exactly on a block boundary or on the file end; being 256
        // KiB into the second block is not an end.
        assertTrue(HttpUploadUtil.isBlockEnd(MB4, len, 3, 0));
        assertTrue(HttpUploadUtil.isBlockEnd(len, len, 3, 2));
        assertFalse(HttpUploadUtil.isBlockEnd(MB4 + 262144, len, 3, 1));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c.bin");
        byte[] data = new byte[MB4 + 100];
        // Marker bytes sit at the last byte of the first block (7) and the first byte of the
        // second block (9), so each chunk shows where it stops.
        data[MB4 - 1] = 7;
        data[MB4] = 9;
        Files.write(file.toPath(), data);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // Starting 1000 bytes before the boundary yields only those 1000 bytes, ending on marker
        // 7, instead of a full 262,144-byte chunk.
        byte[] tail = HttpUploadUtil.nextChunk(raf, MB4 - 1000, data.length, 0, 2);
        assertEquals(1000, tail.length); // 不跨越大块
        assertEquals(7, tail[999]);
        // From MB4 only 100 bytes remain in the file, and the chunk starts on marker 9.
        byte[] last = HttpUploadUtil.nextChunk(raf, MB4, data.length, 0, 2);
        assertEquals(100, last.length);
        assertEquals(9, last[0]);
        raf.close();

        // The checksums are joined with a comma and no spaces.
        assertEquals("a,b", new String(HttpUploadUtil.getCheckSums(new String[]{"a", "b"})));
        // Standard Base64 of these bytes ends in '+', which the URL-safe alphabet writes as '-'.
        assertEquals("YjpmPz8-", HttpUploadUtil.urlsafeEncodeString("b:f??>".getBytes()));
    }
}
