package com.pingan.facepp.Sdk;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the closed face SDK's resource loader: it wraps the Context's own Resources and
 * LayoutInflater, so resources come from the app itself (isSdkResource() is false).
 */
public class SdkResources {

	private final Context context;

	public SdkResources(Context context) {
		this.context = context;
	}

	public boolean isSdkResource() {
		return false;
	}

	public int getIdentifier(String name, String type, String pkg) {
		return context.getResources().getIdentifier(name, type, pkg);
	}

	public Resources getResources() {
		return context.getResources();
	}

	public View inflate(Context ctx, int layoutId, ViewGroup root) {
		return LayoutInflater.from(ctx).inflate(layoutId, root);
	}
}
