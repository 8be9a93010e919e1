/*
 * Drives the environment configuration screen under Robolectric after each test seeds an
 * initialised SDK with two core modules, home and demo, both at version 0100. The helpers find
 * rows of the screen's ListView by their ConfigDetailedItem name and click them, and choose() also
 * picks a value in the AlertDialog the click opens and confirms it with the positive button. One
 * test changes SS_ENV, PAF_ENV and the online-H5 switch, then calls FreshApp.init again to check
 * the stored values take effect. The other sets production and expects every change refused, and
 * FreshApp.reset after each test drops the state.
 */
package com.quanora.iloanlib.platform.components.EnvConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.cfg.PaemConfigMgr;
import com.quanora.framework.pahybrid.db.FinanceDBController;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.IloanLibFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The environment screen of an SDK that has started (config read, preset modules installed).
 */
@RunWith(RobolectricTestRunner.class)
public class EnvCofigActivityTest {

	/**
	 * The screen's list, set by open(); rows(), click() and rowIndex() all read it, so open() must
	 * run first in each test.
	 */
	private ListView list;

	@Before
	public void startedSdk() throws Exception {
		Context app = FreshApp.init();
		// IloanLibFactory.init needs the context FreshApp.init returns; the modules are written
		// after both, through FinanceDBController.
		IloanLibFactory.init(app, "ILoanLib_test");
		for (String mid : new String[]{"home", "demo"}) {
			ModuleInfo m = new ModuleInfo();
			m.setMid(mid);
			m.setName(mid);
			m.setVersion("0100");
			m.setType(ModuleInfo.ModuleType.Core);
			// Each stored module later shows as its own resource-pack version row; the expected
			// rows list home before demo, both at 0100.
			FinanceDBController.getInstance().getModuleDao().updateModule(m);
		}
	}

	@After
	public void newProcess() throws Exception {
		FreshApp.reset();
	}

	@Test
	public void listsVersionsAndSwitchesEnvAndOnlineForTheNextStart() throws Exception {
		open();
		// Eight rows in order: two hint rows with empty values, the plugin version, one version
		// row per seeded module, the online-H5 switch, then SS_ENV and PAF_ENV, both stg1 by
		// default.
		assertEquals("[提示1：点击在线配置，可访问本地或在线资源=, 提示2：点击环境配置，可修改对应环境配置=, 开普勒插件版本号=302, "
				+ "home资源包版本号=0100, demo资源包版本号=0100, 是否加载在线H5资源=false, SS_ENV=stg1, PAF_ENV=stg1]", rows().toString());

		choose("SS_ENV", "stg2");
		assertEquals("修改SS_ENV的环境为stg2,杀进程重启app后生效", ShadowToast.getTextOfLatestToast());
		choose("PAF_ENV", "stg2");
		choose("是否加载在线H5资源", "true");
		assertEquals("访问在线资源开关设为true，杀进程重启app后生效", ShadowToast.getTextOfLatestToast());
		// Indices 5 to 7 are the switch, SS_ENV and PAF_ENV; the list already shows the new values
		// even though the toasts say they apply only after a restart.
		assertEquals("[是否加载在线H5资源=true, SS_ENV=stg2, PAF_ENV=stg2]", rows().subList(5, 8).toString());

		// the app is killed and started again: the stored choices are in force
		FreshApp.init();
		// After the restart, SS_ENV stg2 shows up as the /stg2 path of the local server URL.
		assertEquals("http://localhost:18080/stg2", EnvHandle.getInstance().getIpHttpsUrl());
		assertEquals("stg2", PaemConfigMgr.getPafEnv());
		assertEquals("true", PAConfig.getConfig("IS_ONLINE_FOR_H5"));
	}

	@Test
	public void productionRefusesEveryChange() throws Exception {
		// Both environments are set to prd before the screen opens, so the screen reads
		// production.
		PaemConfigMgr.resetEnvForTest(RuntimeEnvironment.getApplication(), "prd", "prd");
		open();
		for (String row : new String[]{"SS_ENV", "PAF_ENV", "是否加载在线H5资源"}) {
			// Reset each turn so the assertion sees this row's toast and not the one left by the
			// previous row.
			ShadowToast.reset();
			click(row);
			assertEquals("生产环境禁止修改环境配置", ShadowToast.getTextOfLatestToast());
			// No dialog is ever shown, so the refusal comes before any choice is offered.
			assertNull(ShadowDialog.getLatestDialog());
		}
		assertEquals("[是否加载在线H5资源=false, SS_ENV=prd, PAF_ENV=prd]", rows().subList(5, 8).toString());
	}

	private void open() {
		// setup() takes the activity through create, start and resume, so the list is filled
		// before rows are read.
		list = (ListView) Robolectric.buildActivity(EnvCofigActivity.class).setup().get().findViewById(R.id.lv);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ConfigDetailedItem item = (ConfigDetailedItem) list.getAdapter().getItem(i);
			rows.add(item.getName() + "=" + item.getValue());
		}
		return rows;
	}

	private void click(String name) {
		int i = rowIndex(name);
		// getView builds a row view for position i to hand to performItemClick, which calls the
		// list's item-click listener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
	}

	private int rowIndex(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ConfigDetailedItem) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		// A missing row fails the test with the row name as its message.
		throw new AssertionError(name);
	}

	/** Taps the row, taps the choice in the dialog and confirms. */
	private void choose(String name, String value) {
		click(name);
		// Relies on the click opening an AlertDialog; in production none opens, which is why
		// productionRefusesEveryChange uses click() and not choose().
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// Choices are compared through String.valueOf, so the text true matches the item
			// whether it is a String or a Boolean.
			if (value.equals(String.valueOf(choices.getAdapter().getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		// The positive button confirms the item selected above.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs posted work, such as the toast, before the caller asserts on
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
