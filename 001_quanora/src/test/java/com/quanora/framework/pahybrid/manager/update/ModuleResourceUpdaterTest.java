/*
 * Drives module resource updates against StubServer, which is started once for the class and
 * stopped after it. Each test prepares app state through FreshApp. It then runs either the whole
 * Initializer flow or single works: DecompressAssetsFileWork for preset assets, and
 * UpdateJsonDownloadWork for the server's version JSON of a module. Asynchronous results arrive
 * either through Finished, which waits on a latch while pumping the main looper, or through
 * updateJson, which blocks on its own latch. Versions such as 0100 and 0101 decide which side is
 * newer.
 */
package com.quanora.framework.pahybrid.manager.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.db.ModuleDao;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.entity.ModuleVersionEntity;
import com.quanora.framework.pahybrid.manager.update.callback.Action;
import com.quanora.framework.pahybrid.manager.update.callback.OnUpdateFinishedListener;
import com.quanora.framework.pahybrid.manager.update.works.DecompressAssetsFileWork;
import com.quanora.framework.pahybrid.manager.update.works.UpdateJsonDownloadWork;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;
import com.quanora.stub.server.ModulePacker;
import com.quanora.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Preset modules, update check against the stand-in server, zip download and unzip. */
@RunWith(RobolectricTestRunner.class)
public class ModuleResourceUpdaterTest {

    @BeforeClass
    public static void startServer() {
        // Shared by every test in the class; stopServer shuts it down after the last one.
        StubServer.ensureStarted();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void freshAppUnpacksPresetsThenFetchesTheNewerVersion() throws Exception {
        // reset() here, where the other tests call init(). After the full initialization, demo is
        // at 0100 with its files in the webroot, and home is at 0101.
        FreshApp.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IloanLibFactory.init(activity, "ILoanLib_test");
        Finished finished = new Finished();
        // The update runs asynchronously and reports to finished; await() keeps the main looper
        // running so callbacks posted to it can fire.
        Initializer.getInstance().init(activity, finished);
        finished.await();
        // The message is the assertion text, so a failed update shows its reason.
        assertEquals(finished.msg, OnUpdateFinishedListener.UPDATE_FINISHED, finished.state);

        ModuleDao dao = FinanceDBController.getInstance().getModuleDao();
        File webroot = new File(AppGlobal.getInstance().getWebroot());
        assertEquals("0100", dao.getModule("demo").getVersion());
        assertTrue(new File(webroot, "demo/page2.html").isFile());
        assertEquals("0101", dao.getModule("home").getVersion());
        // home's index.html in the webroot must equal, as text, the server's home/0101 copy, so
        // the installed files come from the newer package.
        assertEquals(read(new File(ModulePacker.modulesRoot(), "home/0101/index.html")), read(new File(webroot, "home/index.html")));
        assertTrue(new File(webroot, "home/manifest.json").isFile());
        // checked just now: the next check waits for the update interval
        assertFalse(UpdateFrequencyMgr.isTimeContrast("home"));
    }

    @Test
    public void moduleMissingOnTheServerEndsTheCheckWithItsError() throws Exception {
        FreshApp.init();
        Finished finished = new Finished();
        // A mid the server has no JSON for: the check must end with UPDATE_FAILED and the server's
        // message.
        new ModuleResourceUpdater(null, "nosuchmodule").forceCheck(true).checkModulesUpdate(finished);
        finished.await();
        assertEquals(OnUpdateFinishedListener.UPDATE_FAILED, finished.state);
        assertEquals("json不存在，请检查在线配置", finished.msg);
        // A failed check leaves no row for the module.
        assertNull(FinanceDBController.getInstance().getModuleDao().getModule("nosuchmodule"));
    }

    @Test
    public void versionsDecideWhatIsUnpackedAndFetched() throws Exception {
        FreshApp.init();
        ModuleInfo home = new ModuleInfo();
        home.setMid("home");
        home.setVersion("0101");
        // With home already recorded at 0101, the asset work finds nothing to extract and creates
        // no webroot/home folder.
        FinanceDBController.getInstance().getModuleDao().updateModule(home);
        Object[] unpack = new Object[2];
        // The result is read right after execute(), so this path reports before execute() returns.
        new DecompressAssetsFileWork(home).success(collect(unpack)).execute();
        assertEquals("不需要解压", unpack[0]);
        assertFalse(new File(AppGlobal.getInstance().getWebroot(), "home").exists());

        // Asking with the server's own version 0101 gives NO_NEW_MODULE_UPDATE; asking with 0100
        // gives SUGGEST_MODULE_UPDATE plus the entity.
        assertEquals(UpdateJsonDownloadWork.NO_NEW_MODULE_UPDATE, updateJson("0101")[1]);
        Object[] older = updateJson("0100");
        assertEquals(UpdateJsonDownloadWork.SUGGEST_MODULE_UPDATE, older[1]);
        ModuleVersionEntity entity = (ModuleVersionEntity) older[2];
        assertEquals("0101", entity.getLastVersion());
        // The md5 in the JSON must equal the md5 of ModulePacker's zip of the home/0101 folder.
        assertEquals(ModulePacker.md5(ModulePacker.pack(new File(ModulePacker.modulesRoot(), "home/0101"))), entity.getMd5());

        ModuleInfo next = new ModuleInfo();
        next.setVersion("1000");
        home.setVersion("999");
        // Not a plain string comparison: as text "999" sorts after "1000", yet version 1000 must
        // rank higher.
        assertTrue(next.compareVersion(home) > 0);
    }

    @Test
    public void updateJsonAnsweredWithTextEndsWithAnError() throws Exception {
        FreshApp.init();
        // The JSON base URL now points at the echo endpoint with format=text, so the reply is not
        // the expected JSON and the work ends with NET_EXCEPTION_MODULE_UPDATE.
        PaemConfigMgr.getConfigMap().put("url_module_json_info_base", "http://localhost:18080/test/echo?format=text&path=");
        assertEquals(UpdateJsonDownloadWork.NET_EXCEPTION_MODULE_UPDATE, updateJson("0100")[1]);
    }

    /**
     * Runs UpdateJsonDownloadWork for home at the given version and returns message, code and data
     * in slots 0 to 2. One action serves as both success and error, so either ends the wait; no
     * answer within 20 s fails the test.
     */
    private static Object[] updateJson(String version) throws Exception {
        ModuleInfo m = new ModuleInfo();
        m.setMid("home");
        m.setVersion(version);
        Object[] result = new Object[4];
        CountDownLatch done = new CountDownLatch(1);
        Action action = (code, msg, data) -> {
            result[0] = msg;
            result[1] = code;
            result[2] = data;
            done.countDown();
        };
        new UpdateJsonDownloadWork(m).success(action).error(action).execute();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Stores message and code into the given array and drops the data.
     */
    private static Action collect(Object[] into) {
        return (code, msg, data) -> {
            into[0] = msg;
            into[1] = code;
        };
    }

    private static String read(File f) throws Exception {
        // Reads the file as UTF-8 text so two copies can be compared with assertEquals.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Listener that the update calls once when it ends. await() polls the latch every 50 ms and
     * idles the main looper between polls, so work the update posts to the main thread can run
     * while the test thread waits. After 60 s it stops waiting and fails on the latch count.
     */
    static class Finished extends OnUpdateFinishedListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because onUpdateFinished may run on a thread other than the one that reads
         * these fields.
         */
        volatile int state;
        volatile String msg;

        @Override
        protected void onUpdateFinished(int stateCode, String msg, Object data) {
            this.state = stateCode;
            this.msg = msg;
            done.countDown();
        }

        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(0, done.getCount());
        }
    }
}
