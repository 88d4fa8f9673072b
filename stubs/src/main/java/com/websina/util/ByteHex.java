// Stand-in for com.websina.util.ByteHex (a small hex utility no registry serves), written from its callers in this tree.
package com.websina.util;

import java.util.HexFormat;

/**
 * Turns text of hexadecimal digit pairs into the bytes they write; the JDK's HexFormat does the
 * work.
 */
public final class ByteHex {

	private ByteHex() {
	}

	/**
	 * @param hex two digits a byte, upper or lower case
	 * @throws IllegalArgumentException when the text has an odd length or a non-hex character
	 */
	public static byte[] convert(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
