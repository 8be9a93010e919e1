package Decoder;

import java.util.Base64;

/**
 * Stand-in for the old Decoder.BASE64Encoder library class: hands on to java.util.Base64 (MIME).
 */
public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
