/*
 * Tests GofHttpService and GofAsyncHttp against an HttpServer on a random loopback port, whose
 * /echo answers with the request method, a space and the body. Each outcome is checked in one of
 * two places: a Recorder given to CreateInstance, or the engine calls kept by EngineCalls when the
 * boolean form is used instead. Results arrive through the main looper, so waitUntil idles it
 * while polling. Calls that fail and return false are checked through GofError's last message.
 */
package com.dalritra.gof2d.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalritra.gof2d.sys.GofError;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import engine.EngineCalls;

/** GofHttpService against a loopback server of the test's own; results reach the listener and the engine. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
	HttpServer server;
	String base;
	/** What the server saw: "METHOD body | X-Gof-Test | Content-Type" per request. */
	final List<String> seen = new CopyOnWriteArrayList<String>();

	/** Records the listener calls as text. */
	static class Recorder implements IHttpListener {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		public void httpDidReceiveResponse(int key, int status, Object response) {
			calls.add("response " + key + " " + status);
		}

		public void httpDidReceiveData(int key, int len) {
			calls.add("data " + key + " " + len);
		}

		public void httpDidFinishLoading(int key, String data) {
			calls.add("finish " + key + " " + data);
		}

		public void httpDidFinishLoading(int key, byte[] data, int len) {
			calls.add("finishArray " + key + " " + len);
		}

		public void httpDidFinishError(int key, String emsg) {
			calls.add("finishError " + key);
		}

		public void httpDidFailWithError(int key, String emsg) {
			calls.add("fail " + key);
		}

		public boolean httpNoNeedToVerifySSLCerts(int key) {
			return false;
		}

		public boolean httpSSLCertFingerprintMatches(int key, byte[] fingerprint) {
			return false;
		}
	}

	@Before
	public void setUp() throws Exception {
		EngineCalls.clear();
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			// The echo text is also the reply body, so a GET with no body answers "GET " (4 bytes)
			// and a POST answers "POST " followed by its body.
			String text = ex.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name());
			// A missing header prints as null, as the GET's absent Content-Type shows.
			seen.add(text + " | " + ex.getRequestHeaders().getFirst("X-Gof-Test") + " | "
					+ ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] out = text.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Idles the main looper, where GofAsyncHttp hands over its results, until done (at most 20 s). */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	static String lastError() {
		// Reads GofError's private static last message by reflection.
		return ReflectionHelpers.getStaticField(GofError.class, "mLastMsg");
	}

	@Test
	public void getAndPostReachListenerAndEngineWithCommonHeaders() throws Exception {
		Recorder rec = new Recorder();
		// With false as the last argument the listener gets the reply as a string: one response
		// call with the status, then finish with "GET ".
		GofHttpService get = GofHttpService.CreateInstance(3, rec, false);
		assertTrue(get.AddCommonHeader("X-Gof-Test", "one"));
		assertTrue(get.Prepare(base + "/echo?a=1"));
		assertTrue(get.Request());
		waitUntil(() -> rec.calls.size() >= 2);
		assertEquals("[response 3 200, finish 3 GET ]", rec.calls.toString());
		// The common header reaches the server; the body is empty, hence the two spaces.
		assertEquals("GET  | one | null", seen.get(0));

		// The boolean form sends results to the engine instead of a listener; Prepare with true
		// and a body makes a POST with a form content type.
		GofHttpService post = GofHttpService.CreateInstance(7, true, false);
		post.AddCommonHeader("X-Gof-Test", "two");
		assertTrue(post.Prepare(base + "/echo", true, "k=v&n=1".getBytes(StandardCharsets.UTF_8)));
		assertTrue(post.Request());
		waitUntil(() -> EngineCalls.last("httpDidFinishString") != null);
		assertEquals(200, EngineCalls.last("httpDidReceiveResponse").args[1]);
		EngineCalls.Call done = EngineCalls.last("httpDidFinishString");
		assertEquals(7, done.args[0]);
		assertEquals("POST k=v&n=1", done.args[1]);
		assertEquals("POST k=v&n=1 | two | application/x-www-form-urlencoded", seen.get(1));
	}

	@Test
	public void closedPortEndsInFailCallback() throws Exception {
		int port;
		// Binding and then closing a socket yields a port where nothing listens, so both requests
		// fail to connect.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		Recorder rec = new Recorder();
		GofHttpService listened = GofHttpService.CreateInstance(4, rec, false);
		assertTrue(listened.RequestWithUri("http://127.0.0.1:" + port + "/x", false));
		GofHttpService jni = GofHttpService.CreateInstance(5, true, false);
		assertTrue(jni.RequestWithUri("http://127.0.0.1:" + port + "/x", false));
		waitUntil(() -> rec.calls.size() >= 1 && EngineCalls.last("httpDidFailWithError") != null);
		// The listener gets only fail, and the engine gets httpDidFailWithError with key 5 and no
		// finish.
		assertEquals("[fail 4]", rec.calls.toString());
		assertEquals(5, EngineCalls.last("httpDidFailWithError").args[0]);
		assertEquals(null, EngineCalls.last("httpDidFinishString"));
	}

	@Test
	public void oneRequestAtATimeEachReportedWithItsLengthUntilReleased() throws Exception {
		Recorder rec = new Recorder();
		// True as the last argument delivers the body as bytes: finishArray with length 4 for "GET
		// ".
		GofHttpService svc = GofHttpService.CreateInstance(6, rec, true);
		// Request before Prepare fails and records Must Prepare.
		assertFalse(svc.Request());
		assertEquals("GofHttpService:Must Prepare", lastError());

		assertTrue(svc.Prepare(base + "/echo"));
		// A prepared or running request makes a second Prepare fail with ReqPend.
		assertFalse(svc.Prepare(base + "/echo"));
		assertEquals("GofHttpService:ReqPend", lastError());
		assertTrue(svc.Request());
		assertFalse(svc.Prepare(base + "/echo"));
		waitUntil(() -> rec.calls.size() >= 2);
		assertEquals("finishArray 6 4", rec.calls.get(1));

		// finished: the service takes a new request and reports it as the first, until it is released
		assertTrue(svc.Prepare(base + "/echo"));
		// Once the first request has finished, the same service takes another, reported again as
		// response then finishArray.
		assertTrue(svc.Request());
		waitUntil(() -> rec.calls.size() >= 4);
		assertEquals("[response 6 200, finishArray 6 4, response 6 200, finishArray 6 4]", rec.calls.toString());
		// After Release, Prepare fails with AlreadyDestroyed.
		svc.Release();
		assertFalse(svc.Prepare(base + "/echo"));
		assertEquals("GofHttpService:AlreadyDestroyed", lastError());
	}

	@Test
	public void jniRequestReachesTheEngine() throws Exception {
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-Gof-Test", "jni");
		// doJniRequest takes a key, a URI, true for POST, extra headers and a body, and reports to
		// the engine as the boolean form of CreateInstance does.
		GofHttpService.doJniRequest(9, URI.create(base + "/echo"), true, header, "q=1".getBytes(StandardCharsets.UTF_8));
		waitUntil(() -> EngineCalls.last("httpDidFinishString") != null);
		assertEquals(200, EngineCalls.last("httpDidReceiveResponse").args[1]);
		assertEquals("[9, POST q=1]", java.util.Arrays.toString(EngineCalls.last("httpDidFinishString").args));
		assertEquals("POST q=1 | jni | application/x-www-form-urlencoded", seen.get(0));
	}

	@Test
	public void timeoutWithoutMessageEndsInFailCallback() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		HttpPost post = new HttpPost(base + "/echo");
		// the body times out while it is sent
		post.setEntity(new InputStreamEntity(new InputStream() {
			public int read() throws java.io.IOException {
				// Reading the body throws SocketTimeoutException with no message, so the request
				// fails while the body is being sent, before any response.
				throw new SocketTimeoutException();
			}
		}));
		// Constructing GofAsyncHttp starts the request; nothing else is called before the callback
		// arrives.
		new GofAsyncHttp(post, new GofAsyncHttp.IListener() {
			public boolean noNeedToVerifySSLCerts() {
				return false;
			}

			public void connectionDidFinishLoading(GofAsyncHttp result) {
				calls.add("finish");
			}

			public void connectionDidReceiveData(GofAsyncHttp result, byte[] recv_data, int read_len) {
			}

			public void connectionDidReceiveResponse(GofAsyncHttp result, HttpResponse response) {
				calls.add("response");
			}

			public void connectionDidFailWithError(GofAsyncHttp result, Exception e) {
				calls.add("fail " + e.getClass().getSimpleName());
			}

			public boolean SSLCertFingerprintMatches(byte[] keybuf) {
				return false;
			}
		});
		waitUntil(() -> !calls.isEmpty());
		// Only the fail callback fires, with the timeout exception itself; no response or finish
		// is reported.
		assertEquals("[fail SocketTimeoutException]", calls.toString());
	}
}
