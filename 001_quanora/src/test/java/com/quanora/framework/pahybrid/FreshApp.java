/*
 * Puts the framework's static state back to a fresh process using reflection, so each test starts
 * clean in a shared JVM. reset closes any database helpers held by the old controller, then nulls
 * self-typed static fields in five classes and closes the module scanner. It then clears
 * PaemConfigMgr's parsed config, fixes versionCode, and creates the folders a device would have.
 * init runs reset and then PAHappy.init with the SDK config.
 */
package com.quanora.framework.pahybrid;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.framework.pahybrid.manager.ModulesScaner;
import com.quanora.framework.pahybrid.utils.DES;
import com.quanora.iloanlib.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** Test support: drops the framework's process-wide state, as a new process would have it. */
public class FreshApp {

    public static Context reset() throws Exception {
        Field controller = FinanceDBController.class.getDeclaredField("sInstance");
        controller.setAccessible(true);
        // The open helpers are closed before sInstance is nulled below; otherwise the old database
        // handles would stay open with no reference left to them.
        if (controller.get(null) != null) {
            for (Field f : FinanceDBController.class.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.get(controller.get(null)) instanceof SQLiteOpenHelper) {
                    ((SQLiteOpenHelper) f.get(controller.get(null))).close();
                }
            }
        }
        // A static field whose type equals its declaring class is taken as the singleton holder,
        // and only those fields are nulled; other statics keep their values.
        for (Class<?> c : new Class<?>[]{PAHappy.class, AppGlobal.class, FinanceDBController.class, DES.class, ModulesManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field scaner = ModulesScaner.class.getDeclaredField("sInstance");
        scaner.setAccessible(true);
        if (scaner.get(null) != null) {
            ((ModulesScaner) scaner.get(null)).close();
        }
        // Clearing IS_INIT and rootConfig makes the next PAConfig.init parse the XML again. The
        // configs and envs maps are cleared in place, not replaced.
        PaemConfigMgr.IS_INIT = false;
        Field root = PaemConfigMgr.class.getDeclaredField("rootConfig");
        root.setAccessible(true);
        root.set(null, null);
        for (String name : new String[]{"configs", "envs"}) {
            Field f = PaemConfigMgr.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        // Fixed so every test sees the same app version code.
        AppGlobal.versionCode = "302";
        Context app = RuntimeEnvironment.getApplication();
        // what a device has and Robolectric lacks: the native library folder (UpdateJsonDownloadWork)
        // and the shared download folder (ZipDownloadWork)
        app.getApplicationInfo().nativeLibraryDir = new File(app.getApplicationInfo().dataDir, "lib").getPath();
        // mkdirs returns false when the folder already exists; the result is ignored either way.
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
        return app;
    }

    /** reset() and PAHappy.init with the SDK's config, as Initializer does. */
    public static Context init() throws Exception {
        Context app = reset();
        PAHappy.getInstance().init(app, app.getResources(), R.xml.kepler_config);
        return app;
    }
}
