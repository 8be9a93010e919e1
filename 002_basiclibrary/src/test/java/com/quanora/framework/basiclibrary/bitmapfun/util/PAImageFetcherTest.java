/*
 * Robolectric tests for the image loader and its disk cache. A helper submits one LoadImage
 * through PAImageFetcher, records each progress percent, and blocks on a latch until the finish
 * callback. The main test walks a URL image through network, memory cache, disk cache and
 * rescaling from the stored original, then checks file, resource, thumbnail and missing-file
 * sources. Another test drives DiskLruCache directly: partial writes that survive a reopen,
 * resumed writes, aborted edits, and lookups choosing a stored size.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.quanora.framework.basiclibrary.bitmapfun.entity.ImageWorkspace;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageFile;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageResource;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageResponse;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageThumb;
import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImageUrl;
import com.quanora.framework.basiclibrary.bitmapfun.listener.LoadImageProgressListener;
import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.bitmap.HttpBitmapRequest;
import com.quanora.framework.basiclibrary.http.bitmap.HttpBitmapResponse;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PAImageFetcherTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each load call. It is copy-on-write because progress may be reported on a loader
     * thread while the test thread reads the list.
     */
    private List<Float> mProgress;

    @AfterClass
    public static void tearDown() {
        StubServer.stop();
    }

    private LoadImageResponse load(LoadImage image) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its response back to this method.
        final LoadImageResponse[] result = new LoadImageResponse[1];
        mProgress = new CopyOnWriteArrayList<Float>();
        image.setLoadListener(new LoadImageProgressListener() {
            public void onLoadImageProgress(LoadImage loadImage, float percent, long done, long sum) {
                mProgress.add(percent);
            }
            public void onLoadImageFinish(LoadImageResponse response) {
                result[0] = response;
                latch.countDown();
            }
        }, null);
        PAImageFetcher.getInstance().loadImage(image);
        // Fails the test instead of hanging if no finish callback arrives within 20 seconds.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private static void assertLoaded(LoadImageResponse response, int width, int height) {
        assertEquals(LoadImageResponse.LOAD_SUCCESS, response.getStatus());
        assertEquals(width, response.getOutWidth());
        assertEquals(height, response.getOutHeight());
    }

    @Test
    public void loadsUrlFileResourceAndThumbImagesAndFreesAWorkspace() throws Exception {
        StubServer.ensureStarted();
        PAImageFetcher.init(mContext, null);
        PAImageFetcher fetcher = PAImageFetcher.getInstance();
        ImageWorkspace workspace = new ImageWorkspace();
        fetcher.startWorkspace(workspace);
        String url = StubServer.BASE + "/test/image/300x200.png";

        LoadImageUrl image = new LoadImageUrl(workspace, url, 150, 150);
        // Asking for 150 by 150 keeps the 3:2 shape, so the 300 by 200 original becomes 150 by
        // 100.
        assertLoaded(load(image), 150, 100);
        // A network load ends with a 100 percent progress report.
        assertEquals(100f, mProgress.get(mProgress.size() - 1), 0.01f);
        Bitmap inMemory = fetcher.getBitmapFromMemCache(image.getCacheKey());
        assertEquals(150, inMemory.getWidth());
        // The identical second request is answered from memory: no progress reports and the same
        // Bitmap instance.
        assertLoaded(load(new LoadImageUrl(workspace, url, 150, 150)), 150, 100); // 内存
        assertTrue(mProgress.isEmpty());
        assertSame(inMemory, fetcher.getBitmapFromMemCache(image.getCacheKey()));
        // The disk keeps the full-size original at this local path as well as the 150-wide
        // thumbnail.
        assertEquals(300, BitmapFactory.decodeFile(fetcher.getLocalPathByUrl(url)).getWidth()); // 原图
        assertEquals(150, fetcher.getThumbsBitmap(url).getWidth());
        // Index 1 of getCacheImageSize is the height, 100 here.
        assertEquals(100, fetcher.getCacheImageSize(image)[1]);

        // Destroying the workspace evicts its bitmaps from memory, so the next load must come from
        // disk.
        fetcher.destoryWorkspace(workspace);
        assertNull(fetcher.getBitmapFromMemCache(image.getCacheKey()));
        assertLoaded(load(new LoadImageUrl(workspace, url, 150, 150)), 150, 100); // 磁盘
        // There is no entry for 60 by 60, so it is scaled from the original, 300 by 200 to 60 by
        // 40, still without network progress.
        assertLoaded(load(new LoadImageUrl(workspace, url, 60, 60)), 60, 40); // 由原图缩小
        assertTrue(mProgress.isEmpty());

        File file = new File(mContext.getFilesDir(), "f.png");
        FileOutputStream out = new FileOutputStream(file);
        // A blank 200 by 100 PNG written to app storage; requested at 50 by 50 it comes back as 50
        // by 25.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertLoaded(load(new LoadImageFile(workspace, file.getPath(), false, true, 50, 50)), 50, 25);
        assertLoaded(load(new LoadImageResource(workspace, android.R.drawable.ic_delete, 16, 16, true)), 16, 16);
        // Robolectric's MediaStore shadow returns this 512 by 384 bitmap for thumbnail queries;
        // fitted into 100 by 100 it becomes 100 by 75.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888));
        assertLoaded(load(new LoadImageThumb(workspace, mContext, null, MediaStore.Images.Thumbnails.MINI_KIND, 7, 100, 100)), 100, 75);
        // A path that does not exist ends in LOAD_FAILD rather than an exception or a timeout.
        assertEquals(LoadImageResponse.LOAD_FAILD, load(new LoadImageFile(workspace, "/nope.png")).getStatus());
    }

    @Test
    public void httpBitmapRequestReturnsABitmap() {
        StubServer.ensureStarted();
        // A synchronous request. State code 0 means success, and the image is also saved as a file
        // under the given folder.
        HttpBitmapResponse response = (HttpBitmapResponse) HttpConnector.sendSynHttpRequest(new HttpBitmapRequest(mContext,
                StubServer.BASE + "/test/image/64x48.png", mContext.getFilesDir().getPath()));
        assertEquals(0, response.getStateCode());
        assertEquals(64, response.getBitmap().getWidth());
        assertEquals(48, response.getBitmap().getHeight());
        assertTrue(new File(response.getImageLocalPath()).isFile());
    }

    @Test
    public void diskCacheKeysPartialRecordsAndSizesBySource() throws Exception {
        // A null workspace is enough for key and cache checks that never show an image.
        LoadImageUrl small = new LoadImageUrl(null, "http://h/a.png", 50, 50);
        LoadImageUrl big = new LoadImageUrl(null, "http://h/a.png", 500, 500);
        // Pins hashKeyForDisk to a fixed result for a fixed input. The source key of a URL image
        // is that hash of the URL and is shared by every requested size, while the cache key also
        // differs by size.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.hashKeyForDisk("abc"));
        assertEquals(Utils.hashKeyForDisk("http://h/a.png"), small.getSrcKey());
        assertEquals(small.getSrcKey(), big.getSrcKey());
        assertNotEquals(small.getCacheKey(), big.getCacheKey());

        File dir = new File(mContext.getCacheDir(), "dlc");
        DiskLruCache cache = DiskLruCache.open(dir, 1 << 20);
        DiskLruCache.Editor editor = cache.edit(big, true);
        // While one editor is open for an entry, a second edit of it returns null.
        assertNull(cache.edit(big, true)); // 正在写入
        Files.write(editor.getFile().toPath(), new byte[100]);
        // Committing 100 of 300 bytes stores a partial entry. get gives nothing for the source
        // yet, but a reopened cache hands the same file, with its 100 bytes, to a new editor.
        editor.commit(100, 300, 0, 0); // 断点
        assertNull(cache.get(big.getSrcKey()));
        cache = DiskLruCache.open(dir, 1 << 20);
        editor = cache.edit(big, true);
        assertEquals(100, editor.getFile().length()); // 接着下载
        Files.write(editor.getFile().toPath(), new byte[200], StandardOpenOption.APPEND);
        // The completed entry records 300 of 300 bytes and an image of 400 by 300, which
        // getMostBigImage later reports.
        editor.commit(300, 300, 400, 300);
        assertEquals(300, cache.get(big.getSrcKey()).getCleanFile().length());
        editor = cache.edit(small, false);
        Files.write(editor.getFile().toPath(), new byte[10]);
        // A second entry for the same URL records a 40 by 30 image.
        editor.commit(10, 10, 40, 30);
        editor = cache.edit(new LoadImageUrl(null, "http://h/b.png", 50, 50), true);
        Files.write(editor.getFile().toPath(), new byte[10]);
        // abort deletes the file being written, and nothing is stored for b.png, as the null from
        // getMostBigImage below shows.
        editor.abort();
        assertTrue(!editor.getFile().exists());

        // Reopening shows that completed entries and their sizes are reloaded from disk.
        cache = DiskLruCache.open(dir, 1 << 20);
        assertEquals(400, cache.getMostBigImage("http://h/a.png").getWidth());
        assertEquals(40, cache.getMostSmallImage("http://h/a.png").getWidth());
        assertNull(cache.getMostBigImage("http://h/b.png"));
        // These three lookups show the rule: 30 by 30 gets the 40-wide image, and 100 by 100 gets
        // the 400-wide one. 900 by 900, which nothing covers, falls back to the largest.
        assertEquals(40, cache.getSimilarImage(small.getSrcKey(), 30, 30).getWidth());
        assertEquals(400, cache.getSimilarImage(small.getSrcKey(), 100, 100).getWidth());
        assertEquals(400, cache.getSimilarImage(small.getSrcKey(), 900, 900).getWidth()); // 都不够大时用原图
    }
}
