/*
 * Writes info lines to Android's log under the single tag calvafen, so the messages from all
 * callers can be filtered together.
 */
package com.calvafen.utils;

public class Log {
	public static final String	LOG_TAG	= "calvafen";

	public static void i(String msg) {
		android.util.Log.i(LOG_TAG, msg);
	}
}
