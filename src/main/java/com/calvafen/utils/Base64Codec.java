/*
 * Turns Base64 text back into a string by reading the decoded bytes as UTF-8. Base64.DEFAULT
 * accepts line breaks in the input, and android.util.Base64 throws IllegalArgumentException on
 * malformed text, which this method passes on to its caller.
 */
package com.calvafen.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The port protocol sends MIX_STRING_TYPE values as Base64 of their UTF-8 bytes.
 */
public class Base64Codec {

	public static String decode(String s) {
		return new String(Base64.decode(s, Base64.DEFAULT), Charset.forName("UTF-8"));
	}
}
