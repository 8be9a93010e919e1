package com.quanora.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.framework.pahybrid.webview.IWebPage;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part under Robolectric: runs the main thread, opens the screens the app
 * starts, hands results back, and can become another phone.
 */
public final class Phone {

	private Phone() {
	}

	/** Runs the main thread until cond holds (background work of the SDK goes on meanwhile). */
	public static void waitUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the next screen the app started (null if none); prints it with its page URL. */
	public static Activity openNextScreen() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("[screen] " + cls.getSimpleName() + (screen instanceof IWebPage ? " url=" + loadedUrl(screen) : ""));
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The URL the screen's WebView loaded last. */
	public static String loadedUrl(Activity screen) {
		WebView web = ((IWebPage) screen).getWebView();
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/** Hands the result of a finished screen to the activity that started it for a result. */
	public static void returnResult(Activity caller, Activity screen) {
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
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
