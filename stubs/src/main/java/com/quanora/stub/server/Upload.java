/*
 * Stand-in for the product's chunked file-upload (cloud storage) server, as the basiclibrary's
 * HttpUploadContinueRequest speaks to it:
 *   POST /upload/mkblk/<blockSize>            body = first chunk of a block
 *   POST /upload/bput/<ctx>/<offsetInBlock>   body = next chunk of that block
 *     -> {"ctx","checksum","crc32","offset","host"}  (checksum names the block)
 *   POST /upload/rs-mkfile/<urlsafe-b64 "bucket:fileName">/fsize/<n>/mimeType/<urlsafe-b64>
 *        body = the blocks' checksums in order, joined by ',' (or newlines)
 *     -> {"key":fileName,"hash":md5 hex}; the file is kept under java.io.tmpdir/quanora-stub/uploads.
 *   GET  /upload/file/<bucket>/<fileName>     the stored file (Range supported)
 * Every upload request must carry "Authorization: UpToken <token>".
 */
package com.quanora.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

final class Upload {

	private static final class Block {
		final int size;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Block(int size) {
			this.size = size;
		}
	}

	private static final Map<String, Block> BLOCKS = new ConcurrentHashMap<>();

	private Upload() {
	}

	static File file(String bucket, String fileName) {
		return new File(new File(System.getProperty("java.io.tmpdir"), "quanora-stub/uploads/" + bucket), fileName);
	}

	static void handle(StubServer.Req r) throws Exception {
		String[] s = r.path.split("/");
		if (s.length == 5 && s[2].equals("file") && r.method.matches("GET|HEAD")) {
			File f = file(s[3], s[4]);
			if (s[3].startsWith(".") || s[4].startsWith(".") || !f.isFile()) {
				r.text(404, "no such file");
			} else {
				r.sendRange("application/octet-stream", Files.readAllBytes(f.toPath()));
			}
			return;
		}
		String auth = r.header("Authorization");
		// Any non-empty text after "UpToken " is accepted, and the token is never checked against
		// a bucket or expiry as a real upload server would check it.
		if (auth == null || !auth.startsWith("UpToken ") || auth.substring(8).trim().isEmpty()) {
			error(r, 401, "bad token");
			return;
		}
		if (s.length == 4 && s[2].equals("mkblk")) {
			int size = Integer.parseInt(s[3]);
			if (r.body.length == 0 || r.body.length > size) {
				error(r, 400, "bad chunk");
				return;
			}
			String ctx = UUID.randomUUID().toString().replace("-", "");
			Block b = new Block(size);
			BLOCKS.put(ctx, b);
			chunk(r, ctx, b);
		} else if (s.length == 5 && s[2].equals("bput")) {
			Block b = BLOCKS.get(s[3]);
			if (b == null) {
				error(r, 404, "no such block");
			} else if (Long.parseLong(s[4]) != b.data.size() || b.data.size() + r.body.length > b.size) {
				error(r, 400, "bad offset " + s[4] + ", block has " + b.data.size());
			} else {
				chunk(r, s[3], b);
			}
		} else if (s.length >= 6 && s[2].equals("rs-mkfile") && s[4].equals("fsize")) {
			String key = new String(Base64.getUrlDecoder().decode(s[3]), StandardCharsets.UTF_8);
			int colon = key.indexOf(':');
			String bucket = key.substring(0, colon);
			String fileName = key.substring(colon + 1);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (String ctx : new String(r.body, StandardCharsets.UTF_8).split("[,\\s]+")) {
				Block b = ctx.isEmpty() ? null : BLOCKS.get(ctx);
				if (b == null || b.data.size() != b.size) {
					error(r, 400, "unknown or unfinished block " + ctx);
					return;
				}
				b.data.writeTo(all);
			}
			if (all.size() != Long.parseLong(s[5]) || bucket.isEmpty() || fileName.isEmpty()
					|| bucket.contains("/") || fileName.contains("/") || bucket.startsWith(".") || fileName.startsWith(".")) {
				error(r, 400, "size " + all.size() + " does not match fsize " + s[5] + " or bad key");
				return;
			}
			for (String ctx : new String(r.body, StandardCharsets.UTF_8).split("[,\\s]+")) {
				BLOCKS.remove(ctx);
			}
			File f = file(bucket, fileName);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), all.toByteArray());
			System.out.println("[stub] upload kept: " + f + " (" + all.size() + " bytes)");
			r.json(200, StubServer.map("key", fileName, "hash", ModulePacker.md5(all.toByteArray())));
		} else {
			error(r, 404, "not found");
		}
	}

	private static void chunk(StubServer.Req r, String ctx, Block b) throws Exception {
		b.data.write(r.body);
		CRC32 crc = new CRC32();
		crc.update(r.body);
		// The checksum returned is the random ctx itself rather than a digest of the block's
		// bytes, so a client that checks it against its own data would see a mismatch.
		r.json(200, StubServer.map("ctx", ctx, "checksum", ctx, "crc32", crc.getValue(), "offset", b.data.size(),
				"host", "http://" + r.host() + "/upload"));
	}

	private static void error(StubServer.Req r, int status, String msg) throws Exception {
		r.json(status, StubServer.map("error", msg));
	}
}
