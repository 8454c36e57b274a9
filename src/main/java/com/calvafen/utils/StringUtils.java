/*
 * Counts null, empty and whitespace-only text as blank; trim drops only characters up to U+0020,
 * so a full-width space is not blank.
 */
package com.calvafen.utils;

public class StringUtils {

	public static boolean isNullOrBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
