package com.quanora.plugin.plugin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Stand-in for the plug-in APK installer (another module of the SDK's maker): "installing" copies
 * the module's .apk into the app-private plugins folder; the MD5 is that copy's, in lower-case hex.
 */
public class APPluginUtils {

	private static File pluginDir(Context context) {
		return context.getDir("plugins", Context.MODE_PRIVATE);
	}

	/** Installs every .apk shipped at the root of the assets; returns 0 when all copied. */
	public static int installPlugin(Context context) {
		try {
			String[] names = context.getAssets().list("");
			for (String name : names == null ? new String[0] : names) {
				if (name.endsWith(".apk")) {
					copy(context.getAssets().open(name), new File(pluginDir(context), name));
				}
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Installs the .apk at path, or the first .apk inside the folder at path; 0 ok, -1 none or failed. */
	public static int installFromLocal(Context context, String path) {
		File apk = findApk(new File(path));
		if (apk == null) {
			return -1;
		}
		try {
			copy(new FileInputStream(apk), new File(pluginDir(context), apk.getName()));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** MD5 of the installed plugin's .apk, "" when it is not installed. */
	public static String getPluginMD5(Context context, String pluginName) {
		File apk = new File(pluginDir(context), pluginName + ".apk");
		if (!apk.exists()) {
			return "";
		}
		try (InputStream in = new FileInputStream(apk)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static File findApk(File file) {
		if (file.isFile()) {
			return file.getName().endsWith(".apk") ? file : null;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				File found = findApk(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void copy(InputStream in, File target) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = input.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}
}
