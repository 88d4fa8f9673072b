package zalmerio.eye.util;

import java.util.Base64;

/**
 * Decodes Base64 text (the standard alphabet, with padding), as sent in data URLs and in HTTP
 * Basic authorization headers. Invalid input throws IllegalArgumentException.
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Decodes Base64 text into the bytes it stands for.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.trim());
	}

	/**
	 * Decodes Base64 text into a string, reading the decoded bytes in the platform charset.
	 */
	public static String decodeString(String s) {
		return new String(decode(s));
	}
}
