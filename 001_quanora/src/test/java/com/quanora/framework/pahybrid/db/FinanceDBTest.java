/*
 * Checks the finance database through the three DAOs that FinanceDBController hands out, after
 * FreshApp.init() runs before each test. Config values are written, overwritten and read back, and
 * the raw config table is then queried directly to show that keys and values are stored as DES
 * output while the DAO returns plain text. Module rows are saved twice under one mid. The web
 * cache is cut down to a keep list and then cleared, while the config table stays untouched.
 */
package com.quanora.framework.pahybrid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.utils.DES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinanceDBTest {

    @Before
    public void setUp() throws Exception {
        FreshApp.init();
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBackPlain() {
        FinanceConfigDao config = FinanceDBController.getInstance().getFinanceConfigDao();
        // Two writes for the same key: the second must replace the first, which the single row
        // counted below confirms.
        assertTrue(config.updateConfig("app_version", "301"));
        assertTrue(config.updateConfig("app_version", "302"));
        assertEquals("302", config.getConfig("app_version"));
        assertNull(config.getConfig("first_launch"));

        // Reads the table without the DAO, to see exactly what is stored.
        SQLiteDatabase db = config.getReadableDatabase();
        Cursor c = db.rawQuery("select config_key, config_value from config", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Comparing against a fresh encryption of the key only works if DES.encrypt gives the same
        // output for the same input each time.
        assertEquals(DES.getInstance().encrypt("app_version"), c.getString(0));
        assertEquals(DES.getInstance().encrypt("302"), c.getString(1));
        assertTrue(!"302".equals(c.getString(1)));
        c.close();

        ModuleInfo m = new ModuleInfo();
        m.setMid("home");
        m.setVersion("0100");
        ModuleDao modules = FinanceDBController.getInstance().getModuleDao();
        assertTrue(modules.updateModule(m));
        m.setVersion("0101");
        assertTrue(modules.updateModule(m));
        assertEquals("0101", modules.getModule("home").getVersion());
        // A size of 1 after two saves of mid "home" shows that the second updateModule replaced
        // the row instead of adding one.
        assertEquals(1, modules.queryModule("App").size());
    }

    @Test
    public void webCacheKeepsOnlyTheKeysGivenThenClears() {
        WebCacheDao cache = FinanceDBController.getInstance().getWebCacheDao();
        for (String k : new String[]{"a", "b", "c"}) {
            cache.updateConfig(k, k + "1");
        }
        // Keeps "a" and "b"; every other key ("c" here) is deleted.
        assertTrue(cache.removeConfigExcept(new String[]{"a", "b"}));
        assertEquals("a1", cache.getConfig("a"));
        assertEquals("b1", cache.getConfig("b"));
        assertNull(cache.getConfig("c"));

        // Written before clear() so the last assertion can show that clearing the web cache leaves
        // the config table as it was.
        FinanceDBController.getInstance().getFinanceConfigDao().updateConfig("app_version", "302");
        assertTrue(cache.clear());
        assertNull(cache.getConfig("a"));
        assertEquals("302", FinanceDBController.getInstance().getFinanceConfigDao().getConfig("app_version"));
    }
}
