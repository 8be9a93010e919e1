/*
 * Robolectric checks of helpers that the HTTP layer and the utilities rely on. They cover URL host
 * and protocol parsing and path joining, and zip extraction plus recursive delete inside a
 * temporary folder. They also cover RSA public-key decryption of text encrypted in sections with
 * the private key, and typed SharedPreferences round trips. The last check covers the hybrid
 * bridge URL decoder. Only the preferences test shares state, through the application's preference
 * file "f".
 */
package com.quanora.framework.basiclibrary.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanora.framework.basiclibrary.http.HttpHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/** Rules the HTTP core and the utilities rest on. */
@RunWith(RobolectricTestRunner.class)
public class BasicRulesTest {

	/**
	 * JUnit gives each test a fresh temporary root and deletes it afterwards, so the unzip and
	 * delete checks start from an empty folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hostsAndPaths() {
		// The host keeps the scheme and port, but drops the path and the query.
		assertEquals("http://a.b:8080", HttpHelper.getHostFromUrl("http://a.b:8080/x/y.json?z=1"));
		// The host ends at '?', so a '/' inside the query is not taken as the start of a path.
		assertEquals("https://h", HttpHelper.getHostFromUrl("https://h?q=/p"));
		assertEquals("http://h", HttpHelper.getHostFromUrl("http://h"));
		// A relative path with no scheme yields null rather than a guessed host.
		assertNull(HttpHelper.getHostFromUrl("modules/home"));
		// The protocol check ignores case and treats null as having no protocol.
		assertTrue(HttpHelper.hasProtocol("HTTPS://x/a.png"));
		assertFalse(HttpHelper.hasProtocol("www.x.com/a.png"));
		assertFalse(HttpHelper.hasProtocol(null));
		// The trailing and leading slashes meet, and only one is kept in the joined path.
		assertEquals("http://h/m/js/a.js", FileUtil.splitJointPath("http://h/m/", "/js/a.js"));
		assertEquals("zip", com.quanora.framework.basiclibrary.http.util.FileUtil.getExtensionName("http://h.com/a/b.zip"));
		// A last segment with no dot gives an empty string, not null.
		assertEquals("", com.quanora.framework.basiclibrary.http.util.FileUtil.getExtensionName("http://h.com/a/b"));
	}

	@Test
	public void unzipWritesEntriesAndDeleteIsRecursive() throws Exception {
		File good = zip("index.html", "js/a.js");
		File dir = new File(tmp.getRoot(), "web/home");
		// unzip reports "0" on success and "1" when the archive is missing. Each entry holds its
		// own name as content, so reading "js/a.js" also proves the right entry landed at the
		// nested path.
		assertEquals("0", new DecompressZip(good.getPath(), dir.getPath()).unzip());
		assertEquals("js/a.js", new String(Files.readAllBytes(new File(dir, "js/a.js").toPath()), UTF_8));
		assertEquals("1", new DecompressZip(new File(tmp.getRoot(), "missing.zip").getPath(), dir.getPath()).unzip());

		// Deleting the "web" parent must also remove the nested "home" folder and its files.
		assertTrue(FileUtil.delete(new File(tmp.getRoot(), "web").getPath()));
		assertFalse(dir.exists());
	}

	private File zip(String... names) throws Exception {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(UTF_8));
			}
		}
		return file;
	}

	@Test
	public void publicKeyDecryptsSectionedPrivateKeyText() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// With a 1024-bit key, PKCS#1 v1.5 padding allows at most 128 − 11 = 117 plaintext bytes
		// per block. That is why the text below is encrypted in 117-byte sections, each giving a
		// 128-byte block.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// The UTF-8 text is 15 + 32 + 3 + 6 + 3 + 200 + 2 = 261 bytes. That splits into sections
		// of 117, 117 and 27, giving 384 bytes of ciphertext.
		String text = "{\"index.html\":\"0123456789abcdef0123456789abcdef\",\"说明\":\"" + "x".repeat(200) + "\"}";
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		byte[] plain = text.getBytes(UTF_8);
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += 117) {
			blocks.write(cipher.doFinal(plain, i, Math.min(117, plain.length - i)));
		}
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		// The key is rebuilt from the decimal strings of the modulus and exponent; 65537 is the
		// JDK generator's default public exponent.
		RSAPublicKey key = RSA.getPublicKey(pub.getModulus().toString(), pub.getPublicExponent().toString());
		assertEquals(BigInteger.valueOf(65537), key.getPublicExponent());
		// The MIME encoder breaks its 512-character output into 76-character lines, so the decrypt
		// call is expected to accept line breaks.
		assertEquals(text, RSA.decryptByPublicKey(Base64.getMimeEncoder().encodeToString(blocks.toByteArray()), key));
	}

	@Test
	public void preferencesKeepTheTypeOfTheDefault() {
		Context context = RuntimeEnvironment.getApplication();
		// Each value is stored by its own type (long, boolean, String), and getValue returns the
		// type of the default it is given.
		SharedPreferencesUtil.setValue(context, "f", "time", 5L);
		SharedPreferencesUtil.setValue(context, "f", "on", true);
		SharedPreferencesUtil.setValue(context, "f", "env", "stg2");
		assertEquals(5L, SharedPreferencesUtil.getValue(context, "f", "time", 0L));
		assertEquals(true, SharedPreferencesUtil.getValue(context, "f", "on", false));
		assertEquals("stg2", SharedPreferencesUtil.getValue(context, "f", "env", "stg1"));
		// A key that was never written gives back the default.
		assertEquals("0", SharedPreferencesUtil.getValue(context, "f", "missing", "0"));
		SharedPreferencesUtil.setValue(context, "f", "env", null);
		// After storing null, reading gives the default again rather than the earlier "stg2".
		assertEquals("stg1", SharedPreferencesUtil.getValue(context, "f", "env", "stg1"));
	}

	@Test
	public void bridgeUrlWithAStrayPercentGivesAnEmptyMap() {
		// The percent-escaped brackets decode to "[1]" under the PARAMETERS key.
		assertEquals("[1]", ParamDecoder.decodeUrl("HybirdJS:Mod:fn:%5B1%5D").get(ParamDecoder.PARAMETERS));
		// A '%' not followed by two hex digits makes the whole decode give an empty map, with no
		// exception reaching the caller.
		assertTrue(ParamDecoder.decodeUrl("HybirdJS:Mod:fn:[\"50%\"]").isEmpty());
	}
}
