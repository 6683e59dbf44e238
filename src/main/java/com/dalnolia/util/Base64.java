package com.dalnolia.util;

/** Standard Base64 (RFC 2045 alphabet, padding optional, line breaks ignored). */
public class Base64 {

	public static byte[] decode(String value) {
		return android.util.Base64.decode(value, android.util.Base64.DEFAULT);
	}
}
