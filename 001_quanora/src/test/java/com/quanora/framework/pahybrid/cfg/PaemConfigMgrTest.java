/*
 * Tests how PAConfig.init and PaemConfigMgr read the SDK's kepler_config XML. The cases are: the
 * default stg1 environment with its URLs and module list, a stored environment applying on the
 * next start, switching to prd at once, a missing XML, and the security log flag. start resets the
 * framework through FreshApp and then inits the config the way a new process launch would. Two
 * start calls in one test therefore model two launches that share stored preferences.
 */
package com.quanora.framework.pahybrid.cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.manager.ModulesManager;
import com.quanora.iloanlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaemConfigMgrTest {

    private static Context start() throws Exception {
        Context app = FreshApp.reset();
        PAConfig.init(app, app.getResources(), R.xml.kepler_config);
        return app;
    }

    @Test
    public void defaultEnvIsStg1AndModulesComeFromWebresource() throws Exception {
        start();
        assertEquals("stg1", PaemConfigMgr.getSsEnv());
        assertEquals("stg1", PaemConfigMgr.getPafEnv());
        // The server URLs are taken from the chosen environment; stg1 uses the bare host, while
        // the later cases show stg2 and prd adding a path.
        assertEquals("http://localhost:18080", PAConfig.getConfig("url_ipHttps"));
        assertEquals("http://localhost:18080/update/stg1/", PAConfig.getConfig("url_module_json_info_base"));
        // a module's <version> does not hide the app's
        assertEquals("3.0.2", PAConfig.getConfig("version"));
        // SS_ENV lists the environments that can be chosen, stg1 and stg2.
        assertArrayEquals(new String[]{"stg1", "stg2"}, PaemConfigMgr.getEnvironments(PaemConfigMgr.SS_ENV));

        List<ModuleInfo> modules = ModulesManager.getInstance().readModuleListFromConfig();
        // The two preset modules come from the config: "home" at version 0100 as Core from
        // modules/home.zip, and a second module of type App.
        assertEquals(2, modules.size());
        assertEquals("home", modules.get(0).getMid());
        assertEquals("0100", modules.get(0).getVersion());
        assertEquals("modules/home.zip", modules.get(0).getAssestPath());
        assertEquals(ModuleInfo.ModuleType.Core, modules.get(0).getType());
        assertEquals(ModuleInfo.ModuleType.App, modules.get(1).getType());
    }

    @Test
    public void storedEnvAppliesOnNextStartAndPrdSwitchesEverything() throws Exception {
        Context app = start();
        // resetEnv only stores the choice; the running config stays stg1 until the next start.
        PaemConfigMgr.resetEnv(app, "stg2", "stg2");
        assertEquals("stg1", PaemConfigMgr.getSsEnv());

        // The second start models a relaunch, which reads the stored stg2 choice and rebuilds
        // every URL from it.
        start();
        assertEquals("stg2", PaemConfigMgr.getSsEnv());
        assertEquals("stg2", PaemConfigMgr.getPafEnv());
        assertEquals("http://localhost:18080/stg2", PAConfig.getConfig("url_ipHttps"));
        assertEquals("http://localhost:18080/update/stg2/", PAConfig.getConfig("url_module_json_info_base"));
        assertEquals("stg2", PAConfig.getConfig("CONFIG_TAG"));
        assertFalse(PaemConfigMgr.isPrdEnv());

        // Unlike resetEnv, resetEnvForTest applies at once: isPrdEnv and the URLs change without a
        // new start.
        PaemConfigMgr.resetEnvForTest(app, "prd", "prd");
        assertTrue(PaemConfigMgr.isPrdEnv());
        assertEquals("http://localhost:18080/prd", PAConfig.getConfig("url_ipHttps"));
        assertEquals("quanora-merchant", PAConfig.getConfig("paOne_merchantId"));
        assertEquals("manifest.json", PAConfig.getConfig("module_manifest"));
    }

    @Test
    public void noConfigXmlGivesNoModuleList() throws Exception {
        Context app = FreshApp.reset();
        // Resource id 0 means no config XML: getList stays null, the module list is empty rather
        // than null, and lookups by name return null.
        PAConfig.init(app, app.getResources(), 0);
        assertNull(PaemConfigMgr.getList());
        assertEquals(0, ModulesManager.getInstance().readModuleListFromConfig().size());
        assertNull(ModulesManager.getInstance().getConfigItemNamed("home"));
    }

    @Test
    public void securityLogFlagKeepsTheConfigOutOfTheLog() throws Exception {
        Context app = FreshApp.reset();
        XmlPullParser xml = Xml.newPullParser();
        // A two-entry config given inline: IS_SECURITY_LOG is set to true, and url_login is an
        // entry whose name would show up in a log line.
        xml.setInput(new StringReader("<ConfigGroup name=\"host\"><IS_SECURITY_LOG value=\"true\" />"
                + "<url_login value=\"/login.do\" /></ConfigGroup>"));
        // The proxy forwards each XmlResourceParser call by name to the pull parser, except close,
        // which returns null because XmlPullParser has no close method.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, m, args) -> "close".equals(m.getName())
                        ? null : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
        Resources res = app.getResources();
        // This Resources subclass returns the proxy parser for any id; id 1 is nonzero, so init
        // goes on to read the XML.
        PAConfig.init(app, new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return parser;
            }
        }, 1);

        // With the flag set, no log line of the PaemConfigMgr tag may contain "url_", so the
        // url_login entry must not appear in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaemConfigMgr")) {
            assertFalse(item.msg, item.msg.contains("url_"));
        }
    }
}
