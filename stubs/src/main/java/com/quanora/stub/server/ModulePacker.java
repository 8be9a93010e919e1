/*
 * Stand-in for the product's module packaging tool (the build step behind its update server):
 * packs a module version folder (stubs/modules/<mid>/<version>/) into the zip the SDK unpacks into
 * webroot/<mid>/, adding the module manifest manifest.json = RSA(private key) of
 * {"relative/path": "md5 hex", ...}.
 *
 * main(modulesDir, assetsDir): writes the preset zips (lowest version of each module) as
 * <assetsDir>/modules/<mid>.zip, the paths the config's webresource entries name.
 */
package com.quanora.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ModulePacker {

	/** Config key module_manifest names this file. */
	public static final String MANIFEST = "manifest.json";
	private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

	private ModulePacker() {
	}

	public static void main(String[] args) throws IOException {
		File modules = args.length > 0 ? new File(args[0]) : modulesRoot();
		File assets = new File(args.length > 1 ? args[1] : "001_quanora/src/main/assets");
		File out = new File(assets, "modules");
		out.mkdirs();
		for (String mid : moduleIds(modules)) {
			List<String> versions = versions(new File(modules, mid));
			File zip = new File(out, mid + ".zip");
			Files.write(zip.toPath(), pack(new File(new File(modules, mid), versions.get(0))));
			System.out.println("preset " + mid + " " + versions.get(0) + " -> " + zip + " md5 " + md5(Files.readAllBytes(zip.toPath())));
		}
	}

	/** stubs/modules: -Dstub.modules, else searched upwards from the working directory. */
	public static File modulesRoot() {
		String prop = System.getProperty("stub.modules");
		if (prop != null) {
			return new File(prop);
		}
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/modules");
			if (f.isDirectory()) {
				return f;
			}
			if (d.getName().equals("stubs") && new File(d, "modules").isDirectory()) {
				return new File(d, "modules");
			}
		}
		throw new IllegalStateException("stubs/modules not found; set -Dstub.modules");
	}

	public static List<String> moduleIds(File modules) {
		List<String> ids = new ArrayList<>();
		File[] dirs = modules.listFiles(File::isDirectory);
		if (dirs != null) {
			for (File d : dirs) {
				ids.add(d.getName());
			}
		}
		ids.sort(null);
		return ids;
	}

	/** Version folders of a module (digits only), lowest first; empty if the module is unknown. */
	public static List<String> versions(File moduleDir) {
		List<String> v = new ArrayList<>();
		File[] dirs = moduleDir.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
		if (dirs != null) {
			for (File d : dirs) {
				v.add(d.getName());
			}
		}
		v.sort(Comparator.comparingLong(Long::parseLong));
		return v;
	}

	/** The zip of one version folder: its files at the zip root plus the encrypted manifest. */
	public static byte[] pack(File versionDir) throws IOException {
		List<String> files = new ArrayList<>();
		List<String> dirs = new ArrayList<>();
		collect(versionDir, "", files, dirs);
		Map<String, Object> manifest = new LinkedHashMap<>();
		for (String f : files) {
			manifest.put(f, md5(Files.readAllBytes(new File(versionDir, f).toPath())));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String d : dirs) {
				put(zip, d + "/", null);
			}
			for (String f : files) {
				put(zip, f, Files.readAllBytes(new File(versionDir, f).toPath()));
			}
			put(zip, MANIFEST, StubRsa.encryptPrivate(StubServer.json(manifest)).getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	private static void collect(File dir, String prefix, List<String> files, List<String> dirs) {
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File c : children) {
			String rel = prefix + c.getName();
			if (c.isDirectory()) {
				dirs.add(rel);
				collect(c, rel + "/", files, dirs);
			} else if (!rel.equals(MANIFEST)) {
				files.add(rel);
			}
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTimeLocal(ENTRY_TIME);
		zip.putNextEntry(e);
		if (data != null) {
			zip.write(data);
		}
		zip.closeEntry();
	}

	/** Lower-case hex MD5. */
	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
