/*
 * Checks the port protocol's Function base class: its JSON readers for each kind of value, the
 * request URL that PortClient builds, and how cancel, timeout and network failure reach a
 * listener. PortFunction wires in a listener that puts each outcome into results, and call starts
 * an HttpTask with the Function itself as the callback. The tests therefore see only what the base
 * class passes on.
 */
package com.calvafen.function;

import static org.junit.Assert.*;

import com.calvafen.internet.http.HttpClientRunner;
import com.calvafen.internet.http.HttpTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(HttpClientRunner.class)
public class FunctionTest {

	/**
	 * Each outcome is stored as a different value: the Exception, the code and message joined into
	 * one string, or the text timeout.
	 */
	BlockingQueue<Object>	results	= new LinkedBlockingQueue<Object>();

	/** A Function of the port protocol, as the library's callers write them. */
	class PortFunction extends Function {

		PortFunction() {
			super(new IFunctionListener() {
				public void onException(Exception exception) {
					results.add(exception);
				}

				public void onError(int errorCode, String errMsg) {
					// The code and the message are joined into one string, so a cancel is matched
					// against 2012 as a whole.
					results.add(errorCode + errMsg);
				}

				public void onTimeOut() {
					results.add("timeout");
				}
			});
		}

		void call(int timeOut, String url) {
			// task is the field that Function's cancel acts on; it is set before execute so that a
			// cancel right after call reaches this task.
			task = new HttpTask();
			task.execute(timeOut, url, this);
		}
	}

	@Test
	public void readersFollowTheValueTypes() throws Exception {
		PortFunction f = new PortFunction();
		// Each value is an object with _c and _v; some entries leave out _c or _v to test the
		// readers' fallbacks.
		JSONObject json = new JSONObject("{\"s\":{\"_c\":72,\"_v\":\"偏方\"},\"n\":{\"_c\":72,\"_v\":\"null\"},\"m\":{\"_c\":584,\"_v\":\"5rCR6Ze0\"},"
				+ "\"plain\":{\"_v\":\"x\"},\"other\":{\"_c\":1,\"_v\":5},\"empty\":{\"_c\":72},\"i\":{\"_c\":1,\"_v\":42},\"l\":{\"_v\":12345678901},"
				+ "\"d\":{\"_v\":2.5},\"b\":{\"_v\":true}}");
		// A plain string comes back unchanged, and the text null reads as empty.
		assertEquals("偏方", f.getString(json, "s"));
		assertEquals("", f.getString(json, "n"));
		// m's value is Base64, and both readers must return it decoded.
		assertEquals("民间", f.getString(json, "m"));
		assertEquals("民间", f.getMixString(json, "m"));
		// Without _c the value is read as it stands; getString gives empty under _c 1, and also
		// when _v is missing.
		assertEquals("x", f.getString(json, "plain"));
		assertEquals("", f.getString(json, "other"));
		assertEquals("", f.getString(json, "empty"));
		assertEquals(42, f.getInt(json, "i"));
		assertEquals(12345678901L, f.getLong(json, "l"));
		assertEquals(2.5, f.getDouble(json, "d"), 0);
		assertTrue(f.getBoolean(json, "b"));

		// Missing keys give an empty string, 0 or false instead of throwing.
		assertEquals("", f.getString(json, "missing"));
		assertEquals("", f.getMixString(json, "missing"));
		assertEquals(0, f.getInt(json, "missing"));
		assertEquals(0, f.getLong(json, "missing"));
		assertEquals(0, f.getDouble(json, "missing"), 0);
		assertFalse(f.getBoolean(json, "missing"));
	}

	@Test
	public void portUrlCarriesFunctionAndSession() {
		String first = PortClient.getUrl("listApp", "abc");
		// The URL is PortClient.url, then v=0.2.0, then the function name in fn, with the session
		// last as se.
		assertTrue(first, first.startsWith(PortClient.url + "?v=0.2.0&"));
		assertTrue(first, first.contains("&fn=listApp&") && first.endsWith("&se=abc"));
		String second = PortClient.getUrl("listApp");
		// Without a session the se parameter is left out.
		assertFalse(second.contains("&se="));
		// The regex keeps only the digits of the s parameter; two calls in a row must not share
		// the same value.
		assertNotEquals(first.replaceAll(".*&s=(\\d+)&.*", "$1"), second.replaceAll(".*&s=(\\d+)&.*", "$1"));
	}

	@Test
	public void cancelTimeOutAndNetworkFailureReachTheListener() throws Exception {
		// a server that takes the connection and never answers
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String url = "http://localhost:" + silent.getLocalPort() + "/";

		PortFunction f = new PortFunction();
		f.call(30, url);
		// The cancel arrives while the request still waits on the silent server, and it reaches
		// the listener as error 2012 rather than as an exception.
		f.cancel();
		assertEquals("2012", results.poll(5, TimeUnit.SECONDS));

		// A one-second timeout on the same silent server must end in onTimeOut within the
		// five-second poll.
		new PortFunction().call(1, url);
		assertEquals("timeout", results.poll(5, TimeUnit.SECONDS));

		// Closing the socket frees the port again, so connecting to it fails and onException gets
		// the error.
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closed.close();
		new PortFunction().call(30, "http://localhost:" + closed.getLocalPort() + "/");
		assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof Exception);
		// Closed only after all three checks, since the first two checks use it.
		silent.close();
	}
}
