package com.quanora.iloanlib.platform.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every SDK activity from its onCreate to its onDestroy (PABaseActivity registers them), so
 * that leaving the SDK can finish them all.
 */
public class ActivityHolder {

	private static volatile ActivityHolder instance = null;

	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityHolder() {
	}

	public static ActivityHolder getInstance() {
		if (instance == null) {
			synchronized (ActivityHolder.class) {
				if (instance == null) {
					instance = new ActivityHolder();
				}
			}
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every held activity, newest first, and empties the list. Works on a copy, because
	 * finish() may come back here through removeActivity.
	 */
	public void finishAllActivity() {
		List<Activity> copy;
		synchronized (this) {
			copy = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (int i = copy.size() - 1; i >= 0; i--) {
			Activity activity = copy.get(i);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
