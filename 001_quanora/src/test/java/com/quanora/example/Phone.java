package com.quanora.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.FreshApp;
import com.quanora.framework.pahybrid.webview.IWebPage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone's part under Robolectric: runs the main thread, keeps the screen stack (opens
 * the screens the app starts, stops the one below, destroys finished ones and resumes the one
 * that comes back on top), hands results back, and can become another phone.
 */
public final class Phone {

	/** screens, bottom first; the top one is resumed, the others stopped */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	private Phone() {
	}

	/**
	 * Starts the host app on a phone just switched on: no SDK state left from an earlier test in
	 * this JVM (FreshApp also fills in the folders a device has and Robolectric leaves out).
	 */
	public static HostActivity startHost() {
		try {
			FreshApp.reset();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		stack.clear();
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		stack.add(host);
		return host.get();
	}

	/** Runs the main thread until cond holds (background work of the SDK goes on meanwhile). */
	public static void waitUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			settle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the next screen the app started (null if none) on top; prints it with its page URL. */
	public static Activity openNextScreen() {
		settle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
			stack.add(screen);
			System.out.println("[screen] " + cls.getSimpleName() + (screen.get() instanceof IWebPage ? " url=" + loadedUrl(screen.get()) : ""));
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys finished screens; the screen that comes back on top is resumed. */
	private static void settle() {
		if (!stack.isEmpty() && stack.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
			stack.clear(); // screens of an earlier test (another Application)
		}
		boolean topGone = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				if (i == stack.size() - 1) {
					c.pause().stop();
					topGone = true;
				}
				c.destroy();
				stack.remove(i);
			}
		}
		if (topGone && !stack.isEmpty()) {
			stack.get(stack.size() - 1).start().resume();
		}
	}

	/** The screens open now, bottom first, e.g. "[HostActivity, IloanHomeActivity]". */
	public static String screens() {
		settle();
		List<String> names = new ArrayList<String>();
		for (ActivityController<? extends Activity> c : stack) {
			names.add(c.get().getClass().getSimpleName());
		}
		return names.toString();
	}

	/** The URL the screen's WebView loaded last. */
	public static String loadedUrl(Activity screen) {
		WebView web = ((IWebPage) screen).getWebView();
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/** Hands the result of a finished screen to the activity that started it for a result. */
	public static void returnResult(Activity caller, Activity screen) {
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	/** Becomes another phone: the analytics SDK (TCAgent stand-in) gets a new device id. */
	public static void becomeAnotherPhone() {
		Context ctx = AppGlobal.getInstance().getApplicationContext();
		(ctx != null ? ctx : RuntimeEnvironment.getApplication())
				.getSharedPreferences("tcagent_stub", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** A mobile number nobody has registered yet (139 5xxx xxxx). */
	public static String newMobile() {
		return "1395" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
	}
}
