/*
 * Robolectric tests for HttpDownloadRequest against the shared stub server, comparing downloaded
 * bytes with StubServer.blobBytes for the same name and size. The DownloadFileSaveUtil record kept
 * under the request's cache URL drives what is checked. A finished record whose file exists
 * answers a repeat request without progress reports. A partial record plus
 * setNeedContinueDownload(true) makes onPreExecute ask for the rest with a Range header; without
 * the flag the whole file is fetched again. Other tests cover cutting a longer old file, resuming
 * without a save name, and finding the extension.
 */
package com.quanora.framework.basiclibrary.http.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpProgressListener;
import com.quanora.framework.basiclibrary.http.util.DownloadFileSaveUtil;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadRequestTest {
    private Context mContext;
    private String mDir;
    /**
     * Each entry is {bytes done, total bytes} from one progress callback.
     */
    private final List<long[]> mProgress = new ArrayList<long[]>();

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        mContext = RuntimeEnvironment.getApplication();
        mDir = new File(mContext.getFilesDir(), "dl").getPath();
        new File(mDir).mkdirs();
    }

    @AfterClass
    public static void tearDown() {
        StubServer.stop();
    }

    private HttpResponse send(HttpDownloadRequest request) {
        request.setHttpListener(new HttpProgressListener() {
            public void onProgress(HttpRequest r, float percent, long done, long total) {
                mProgress.add(new long[]{done, total});
            }
            public void onHttpBegin(HttpRequest r) {
            }
            public void onHttpFinish(HttpResponse response) {
            }
        });
        // Cleared just before sending, so the list holds only this request's progress.
        mProgress.clear();
        return HttpConnector.sendSynHttpRequest(request);
    }

    @Test
    public void downloadsWithProgressThenAnswersFromCache() throws Exception {
        // The blob name and size choose the content the stub serves; blobBytes rebuilds the same
        // bytes for comparison.
        String url = StubServer.BASE + "/test/blob/media19?size=300000";
        HttpDownloadResponse first = (HttpDownloadResponse) send(new HttpDownloadRequest(mContext, url, mDir));
        assertEquals(0, first.getStateCode());
        assertArrayEquals(StubServer.blobBytes("media19", 300000), Files.readAllBytes(new File(first.getFilePath()).toPath()));
        assertTrue(mProgress.size() > 1);
        // The last report has all 300000 bytes done, and the first already carries the 300000-byte
        // total.
        assertEquals(300000, mProgress.get(mProgress.size() - 1)[0]);
        assertEquals(300000, mProgress.get(0)[1]);

        // The same URL again is served from the finished record: the same path and no progress
        // reports.
        HttpDownloadResponse second = (HttpDownloadResponse) send(new HttpDownloadRequest(mContext, url, mDir));
        assertEquals(0, second.getStateCode());
        assertEquals(first.getFilePath(), second.getFilePath());
        assertTrue(mProgress.isEmpty());
    }

    @Test
    public void resumesWithRangeAfterACut() throws Exception {
        // The stub stalls after 100000 bytes, so with a 1000 ms read timeout the first attempt
        // ends with state 1.
        String url = StubServer.BASE + "/test/blob/media19cut?size=250000&stall=100000";
        HttpDownloadRequest cut = new HttpDownloadRequest(mContext, url, mDir);
        cut.setSaveFileName("cut.bin");
        cut.setReadTimeOut(1000);
        assertEquals(1, send(cut).getStateCode());
        // The cut leaves a partial record, status 300, with 100000 bytes on disk out of 250000;
        // getUsableCachePath refuses it.
        DownloadFileSaveUtil.DownloadFileSave part = DownloadFileSaveUtil.getFile(mContext, cut.getCacheUrl());
        assertEquals(300, part.getDownloaStatus());
        assertEquals(100000, part.mFileLength);
        assertEquals(250000, part.mNetworkFileLength);
        assertNull(DownloadFileSaveUtil.getUsableCachePath(mContext, cut.getCacheUrl()));

        HttpDownloadRequest resume = new HttpDownloadRequest(mContext, url, mDir);
        resume.setSaveFileName("cut.bin");
        // Resuming needs this flag, and the first progress report is already past the 100000 bytes
        // kept from before.
        resume.setNeedContinueDownload(true);
        HttpDownloadResponse done = (HttpDownloadResponse) send(resume);
        assertEquals(0, done.getStateCode());
        assertTrue(mProgress.get(0)[0] > 100000);
        assertEquals(250000, mProgress.get(mProgress.size() - 1)[1]);
        assertArrayEquals(StubServer.blobBytes("media19cut", 250000), Files.readAllBytes(new File(done.getFilePath()).toPath()));
        // After the resume the record is finished and points at the completed file.
        assertEquals(done.getFilePath(), DownloadFileSaveUtil.getUsableCachePath(mContext, resume.getCacheUrl()));
    }

    @Test
    public void partialRecordAsksForTheRestAndAFinishedRecordNeedsItsFile() throws Exception {
        File file = new File(mDir, "p.bin");
        Files.write(file.toPath(), new byte[4096]);
        // A record with a total of 10000 whose file holds 4096 bytes. The URL "p" serves only as
        // the record key, since this request is never sent.
        DownloadFileSaveUtil.saveFile(mContext, "p", new DownloadFileSaveUtil.DownloadFileSave(file.getPath(), 10000));
        HttpDownloadRequest request = new HttpDownloadRequest(mContext, "p", mDir);
        request.setNeedContinueDownload(true);
        HttpURLConnection conn = (HttpURLConnection) new URL(StubServer.BASE).openConnection();
        // onPreExecute is called directly on an unopened connection, only to read the request
        // headers it sets.
        request.onPreExecute(conn);
        // The Range start is the file's current length, 4096, not the stored total.
        assertEquals("bytes=4096-", conn.getRequestProperty("Range"));

        DownloadFileSaveUtil.saveFile(mContext, "p", new DownloadFileSaveUtil.DownloadFileSave(file.getPath()));
        assertEquals(file.getPath(), DownloadFileSaveUtil.getUsableCachePath(mContext, "p"));
        // Once its file is gone, a finished record is no longer usable.
        file.delete();
        assertNull(DownloadFileSaveUtil.getUsableCachePath(mContext, "p"));
    }

    @Test
    public void partialRecordWithoutResumingDownloadsTheWholeFile() throws Exception {
        String url = StubServer.BASE + "/test/blob/media19whole?size=250000";
        File file = new File(mDir, "whole.bin");
        Files.write(file.toPath(), Arrays.copyOf(StubServer.blobBytes("media19whole", 250000), 100000));
        // The partial record is stored under the URL followed by the save name. Without
        // setNeedContinueDownload the whole 250000 bytes are fetched and replace the 100000-byte
        // prefix.
        DownloadFileSaveUtil.saveFile(mContext, url + "whole.bin", new DownloadFileSaveUtil.DownloadFileSave(file.getPath(), 250000));
        HttpDownloadRequest request = new HttpDownloadRequest(mContext, url, mDir);
        request.setSaveFileName("whole.bin");
        assertEquals(0, send(request).getStateCode());
        assertArrayEquals(StubServer.blobBytes("media19whole", 250000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeWithoutASaveNameContinuesTheRecordedFile() throws Exception {
        String url = StubServer.BASE + "/test/blob/media19part?size=250000";
        File file = new File(mDir, "part.bin");
        Files.write(file.toPath(), Arrays.copyOf(StubServer.blobBytes("media19part", 250000), 100000));
        // Keyed by the bare URL because no save name is set; with the resume flag the download
        // continues into part.bin and completes it.
        DownloadFileSaveUtil.saveFile(mContext, url, new DownloadFileSaveUtil.DownloadFileSave(file.getPath(), 250000));
        HttpDownloadRequest request = new HttpDownloadRequest(mContext, url, mDir);
        request.setNeedContinueDownload(true);
        HttpDownloadResponse done = (HttpDownloadResponse) send(request);
        assertEquals(0, done.getStateCode());
        assertArrayEquals(StubServer.blobBytes("media19part", 250000), Files.readAllBytes(new File(done.getFilePath()).toPath()));
    }

    @Test
    public void aLongerOldSaveFileIsCutToTheNewDownload() throws Exception {
        File file = new File(mDir, "old.bin");
        // An old 1000-byte file under the same name. After a 500-byte download it must hold
        // exactly those 500 bytes, with none of the old tail.
        Files.write(file.toPath(), new byte[1000]);
        HttpDownloadRequest request = new HttpDownloadRequest(mContext, StubServer.BASE + "/test/blob/media19old?size=500", mDir);
        request.setSaveFileName("old.bin");
        assertEquals(0, send(request).getStateCode());
        assertArrayEquals(StubServer.blobBytes("media19old", 500), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void extensionComesFromTheDispositionFileNameOrTheUrl() throws Exception {
        // The URL's own suffix, zip, is the fallback when the disposition header names no file.
        HttpDownloadRequest request = new HttpDownloadRequest(mContext, "http://h/a.zip", mDir);
        // Quoted and unquoted filename values both give pdf.
        assertEquals("pdf", request.getExtension(disposition("attachment; filename=\"r.pdf\"")));
        assertEquals("pdf", request.getExtension(disposition("attachment; filename=r.pdf")));
        assertEquals("zip", request.getExtension(disposition("inline")));
    }

    private static HttpURLConnection disposition(final String value) throws Exception {
        // A connection stub that answers every header name with the given value and never touches
        // the network.
        return new HttpURLConnection(new URL(StubServer.BASE)) {
            public String getHeaderField(String name) {
                return value;
            }
            public void connect() {
            }
            public void disconnect() {
            }
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
