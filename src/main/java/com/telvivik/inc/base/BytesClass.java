package com.telvivik.inc.base;

import java.nio.charset.Charset;

public class BytesClass {

	/**
	 * The string's UTF-8 bytes as two lowercase hex digits each, e.g. "AB" gives "4142".
	 */
	public static String hexStringFromString(String str) {
		StringBuilder hex = new StringBuilder();
		for (byte b : str.getBytes(Charset.forName("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
