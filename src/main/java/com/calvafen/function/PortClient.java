/*
 * Builds request URLs for the JSON service. getUrl appends the fixed parameters as query string
 * values, with a fresh sequence number from Seq on every call, and the two-argument form also adds
 * the session id as se.
 */
package com.calvafen.function;

public class PortClient {
	public static final String url = "http://service.example/wlvalue/json";
	public static final String v = "0.2.0";
	public static final boolean i_c = true;
	public static final boolean i_nr = true;
	public static final boolean i_to = false;
	public static final boolean i_s = true;
	public static final String d = "up";
	public static final int t = 20;
	public static final String se = null;
	/**
	 * Static initializers run in text order, so this call sets seq to 1 before seq's own
	 * initializer resets it to 0. As a result, s is 1 and the first getUrl call also sends s=1.
	 */
	public static int s = Seq();
	public static final String p_e = null;
	public static final String r_e = null;

	
	public static int seq = 0;
	
	public final static int NULL_TYPE			= 0;
	public final static int INTEGER_TYPE		= 1;
	public final static int TIME_TYPE			= 2;
	public final static int FLOAT_TYPE			= 9;
	public final static int LONG_TYPE			= 8;
	public final static int DOUBLE_TYPE			= 64;
	public final static int BOOLEAN_TYPE		= 65;
	public final static int STRING_TYPE			= 72;
	public final static int MAP_TYPE			= 73;
	public final static int MIX_STRING_TYPE		= 584;
	public final static int UNKNOWN_TYPE		= 585;
	public final static int COLLECTION_TYPE		= 512;
	public final static int BYTE_TYPE			= 513;
	public final static int CHAR_TYPE			= 520;
	public final static int SHORT_TYPE			= 521;
	public final static int BYTES_TYPE			= 576;
	public final static int OBJECT_TYPE			= 577;

	/**
	 * Each call adds one to the shared counter and returns it, so consecutive URLs carry 1, 2, 3
	 * and so on.
	 */
	public static int Seq() {
		seq++;
		if (seq > Integer.MAX_VALUE) {
			seq = 1;
		}
		return seq;

	}	

	public static String getUrl(String fn) {
		String retUrl = url;
		retUrl += ("?v="+v);
		retUrl += ("&i_c="+i_c);
		retUrl += ("&d="+d);
		retUrl += ("&s="+Seq());		
		retUrl += ("&fn="+fn);
		retUrl += ("&i_s="+i_s);
		retUrl += ("&t="+t);
		
		retUrl += ("&i_nr="+i_nr);		
		
		return retUrl;
	}
	
	public static String getUrl(String fn, String sessionId) {
		String retUrl = url;
		retUrl += ("?v="+v);
		retUrl += ("&i_c="+i_c);
		retUrl += ("&d="+d);
		retUrl += ("&s="+Seq());		
		retUrl += ("&fn="+fn);
		retUrl += ("&i_s="+i_s);
		retUrl += ("&t="+t);
		
		retUrl += ("&i_nr="+i_nr);		
		
		// A null session id is appended as the text null.
		retUrl += ("&se="+sessionId);
		
		return retUrl;
	}
}
