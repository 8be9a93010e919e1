/*
 * Tests that the framework's start task checks module files against their manifest, and that page
 * loads report changed files. initTask runs initInfoTask and waits up to 20 s for its single
 * result code. The first test expects success before and after the home module is unpacked, then
 * INIT_FAIL_RESOURCEMODIFIED once index.html and home.js are appended to. After that, loading each
 * file reports code 2 for module "home" with its file URL. The second test deletes home's
 * manifest.json and expects INIT_FAIL_EIXTAPP.
 */
package com.quanora.framework.pahybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.listener.CheckInitAppListener;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.update.works.DecompressAssetsFileWork;
import com.quanora.framework.pahybrid.utils.UrlUtils;
import com.quanora.framework.pahybrid.webview.client.BaseWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The module manifest checked at start and on page load. */
@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {

    @Test
    public void changedFileIsReportedAtStartAndOnPageLoad() throws Exception {
        FreshApp.init();
        assertEquals(CheckInitAppListener.INIT_SUCCESS, initTask());

        unpackHome();
        assertEquals(CheckInitAppListener.INIT_SUCCESS, initTask());

        File index = new File(AppGlobal.getInstance().getWebroot(), "home/index.html");
        // FileWriter in append mode grows the file, so its content no longer matches what the
        // module's manifest describes.
        try (FileWriter w = new FileWriter(index, true)) {
            w.write("<script>steal()</script>");
        }
        File script = new File(AppGlobal.getInstance().getWebroot(), "home/js/home.js");
        try (FileWriter w = new FileWriter(script, true)) {
            w.write("steal();");
        }
        assertEquals(CheckInitAppListener.INIT_FAIL_RESOURCEMODIFIED, initTask());

        // Capacity 4 holds the two expected reports with room to spare; add throws
        // IllegalStateException once the queue is full.
        BlockingQueue<Object[]> reports = new ArrayBlockingQueue<>(4);
        PAHappy.getInstance().setModulesScanListener((code, message, moduleInfo, filePath) ->
                reports.add(new Object[]{code, moduleInfo, filePath}));
        String url = UrlUtils.computePath("home", "index.html");
        // the page and its script load in one burst: each is checked
        new BaseWebViewClient(null).onLoadResource(null, url);
        new BaseWebViewClient(null).onLoadResource(null, UrlUtils.computePath("home", "js/home.js"));
        Object[] report = reports.poll(10, TimeUnit.SECONDS);
        assertEquals(2, report[0]);
        assertEquals("home", ((ModuleInfo) report[1]).getMid());
        assertEquals("file://" + index.getPath(), report[2]);
        assertEquals("file://" + script.getPath(), reports.poll(10, TimeUnit.SECONDS)[2]);
    }

    @Test
    public void unreadableManifestFailsTheStart() throws Exception {
        FreshApp.init();
        unpackHome();
        assertTrue(new File(AppGlobal.getInstance().getWebroot(), "home/manifest.json").delete());
        assertEquals(CheckInitAppListener.INIT_FAIL_EIXTAPP, initTask());
    }

    /** the preset home module unpacked, as the update check does first */
    private static void unpackHome() {
        // Unpacks the preset home module from assets with no success or error callback.
        new DecompressAssetsFileWork(ModulesManager.getInstance().getModuleForUpdate("home")).success(null).error(null).execute();
    }

    private static int initTask() throws InterruptedException {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        PAHappy.getInstance().initInfoTask(codes::add);
        Integer code = codes.poll(20, TimeUnit.SECONDS);
        // A null after 20 s becomes -1, so the caller's assertEquals fails on a plain value
        // instead of a NullPointerException from unboxing.
        return code == null ? -1 : code;
    }
}
