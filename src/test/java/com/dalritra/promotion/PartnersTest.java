/*
 * Tests the promotion partners reached from the main activity's lifecycle, chiefly the
 * IxmenexCpeReward flow against a local HTTPS server. startRewardServer makes a short-lived
 * self-signed key with keytool and serves it on loopback port 443 for the host cpe.example. It
 * also swaps the default HTTPS socket factory so connections trust that key, and stopRewardServer
 * restores the factory after each test. Each request is logged as path and body in requests and
 * answered from replies by path, while the reward callback posts "ok step code" strings to
 * results. The step stored by StepManager decides which part of the flow a start runs, so tests
 * set it before each run.
 */
package com.dalritra.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apppoint.android.lib.IdentifyPoint;
import kr.co.ixmenex.api.IxmenexCpeReward;
import kr.co.ixmenex.api.StepManager;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {
	/**
	 * A success result whose message k9 the reward request must then send as key=k9.
	 */
	static final String OK_KEY = "<RESULT><RESULT_CODE>1</RESULT_CODE><RESULT_MESSAGE>k9</RESULT_MESSAGE></RESULT>";

	/** The reward server's stand-in: HTTPS on loopback port 443, where the hosts file puts cpe.example. */
	HttpsServer server;
	/**
	 * Default HTTPS socket factory from before the swap, restored after each test so later tests
	 * get the usual trust settings.
	 */
	SSLSocketFactory savedFactory;
	/**
	 * Reply body per request path; a path without an entry gets an empty body.
	 */
	final Map<String, String> replies = new HashMap<String, String>();
	/**
	 * Path and body of each request in arrival order; server threads add to it under its own lock.
	 */
	final List<String> requests = new ArrayList<String>();
	/**
	 * A blocking queue, so the test thread can wait with poll for a result posted from the reward
	 * executor.
	 */
	final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	void startRewardServer() throws Exception {
		// Without this property cpe.example does not resolve to loopback and the next check fails.
		assertNotNull("surefire's argLine needs -Djdk.net.hosts.file=src/test/resources/cpe.hosts",
				System.getProperty("jdk.net.hosts.file"));
		assertTrue(InetAddress.getByName("cpe.example").isLoopbackAddress());
		File ks = File.createTempFile("cpe", ".p12");
		// Only a unique path is wanted; deleting the empty file makes keytool write a new keystore
		// there rather than read an empty one.
		ks.delete();
		// Two-day key with the host name as CN and as a DNS SAN, so host name checks for
		// cpe.example pass.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cpe",
				"-keyalg", "RSA", "-dname", "CN=cpe.example", "-ext", "SAN=dns:cpe.example", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is used as trust store, so clients of this context trust the server's own
		// self-signed certificate.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// Port 443, so URLs to cpe.example need no port.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			synchronized (requests) {
				requests.add(path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			byte[] reply = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
			// An empty reply is sent as length -1, meaning no body, which the encrypt checks use
			// for the empty-reply error.
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Sets the default for every HttpsURLConnection in this JVM, so connections opened
		// afterwards trust the test certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	@After
	public void stopRewardServer() {
		// Restores only when a server was started, because savedFactory is set in the same method.
		if (server != null) {
			server.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		}
	}

	void reply(String encrypt, String reward) {
		// Encrypt is the first request of a run and reward the second.
		replies.put("/ad_mobile/ex_service/appexec_encrypt.php", encrypt);
		replies.put("/ad_mobile/ex_service/appexec_reward.php", reward);
	}

	static String result(int code) {
		return "<RESULT><RESULT_CODE>" + code + "</RESULT_CODE><RESULT_MESSAGE>m</RESULT_MESSAGE></RESULT>";
	}

	/** The reward run from step 200; its one-task executor must be done before the next run. */
	String runFrom200(Context c) throws Exception {
		StepManager.setStep(c, 200);
		newReward(c).start();
		// Null after 20 seconds without a callback, which the caller's assertEquals then reports.
		String r = results.poll(20, TimeUnit.SECONDS);
		// A result can arrive before the executor's task ends; waiting here keeps requests settled
		// before the next run.
		awaitRewardExecutor();
		return r;
	}

	static void awaitRewardExecutor() throws Exception {
		Field f = IxmenexCpeReward.class.getDeclaredField("executor");
		f.setAccessible(true);
		// awaitTermination is true only once the executor has been shut down and its tasks have
		// ended, so this fails if a run leaves it open.
		assertTrue(((ExecutorService) f.get(null)).awaitTermination(20, TimeUnit.SECONDS));
	}

	IxmenexCpeReward newReward(Context c) {
		IxmenexCpeReward reward = new IxmenexCpeReward(c);
		// Result text is ok, step and code joined by spaces, e.g. true 300 1.
		reward.setIxmenexCpeRewardCallback((ok, step, code) -> results.add(ok + " " + step + " " + code));
		return reward;
	}

	static void giveDevice(Context c) {
		// Permission, device id and account are what the device step needs; without them a run
		// from 200 fails with CPE_DEVICE_INFOMATION_0003.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		shadowOf(AccountManager.get(c)).addAccount(new Account("player@example.com", "com.google"));
	}

	@Test
	public void startReportsToAdLatteWhoseCpeRewardRuns() throws Exception {
		ActivityController<?> main = TestApp.create();
		Activity a = (Activity) main.get();
		// A fresh install starts at step 0, and the start and resume move it to 100.
		assertEquals(0, StepManager.getStep(a));
		main.start().resume();
		assertEquals(100, StepManager.getStep(a));

		// from step 200 a later FirstStart runs the encrypt request, then the reward request with its key
		startRewardServer();
		reply(OK_KEY, result(1));
		giveDevice(a);
		StepManager.setStep(a, 200);
		// Pausing and resuming again is what triggers the start from step 200 here.
		main.pause().resume();
		// Up to 2000 rounds of 10 ms, about 20 seconds, for the stored step to reach 300.
		for (int i = 0; i < 2000 && StepManager.getStep(a) != 300; i++)
			Thread.sleep(10);
		assertEquals(300, StepManager.getStep(a));
		awaitRewardExecutor();
		assertEquals(2, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/ad_mobile/ex_service/appexec_encrypt.php "));
		// The account address is form-encoded, with @ sent as %40.
		assertTrue(requests.get(0).contains("emailAdress=player%40example.com"));
		assertTrue(requests.get(0).contains("sch=com.dalritra.hwal_kakao"));
		assertTrue(requests.get(1), requests.get(1).startsWith("/ad_mobile/ex_service/appexec_reward.php "));
		assertTrue(requests.get(1).contains("key=k9"));
	}

	@Test
	public void cpeRewardStepsAndServerErrorCodes() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// offline steps
		newReward(c).start();
		// Step 0 needs no server: start moves it to 100 and reports true 0 1.
		assertEquals("true 0 1", results.poll());
		assertEquals(100, StepManager.getStep(c));
		StepManager.setStep(c, 300);
		newReward(c).start();
		newReward(c).action();
		// At step 300, start reports false and action reports true, both with -20200.
		assertEquals(Arrays.asList("false 300 -20200", "true 300 -20200"), Arrays.asList(results.poll(), results.poll()));
		StepManager.setStep(c, -100);
		newReward(c).start();
		// A negative stored step makes start report false with -1.
		assertEquals("false -100 -1", results.poll());

		// no device id: the device step fails before any request
		startRewardServer();
		assertEquals("false 200 CPE_DEVICE_INFOMATION_0003", runFrom200(c));
		assertEquals(0, requests.size());

		giveDevice(c);
		reply(OK_KEY, result(1));
		assertEquals("true 300 1", runFrom200(c));
		// the reward server's error codes that change the stored step, and one that does not
		int[][] codes = { { -20500, -200 }, { -20200, -110 }, { -10100, -100 }, { -7, 200 } };
		for (int[] code : codes) {
			reply(OK_KEY, result(code[0]));
			assertEquals("false " + code[1] + " " + code[0], runFrom200(c));
		}
		// the encrypt step failing: its error code, an empty reply (-5000), a reply that is no result (-4000)
		reply(result(-3), "");
		assertEquals("false 200 -3", runFrom200(c));
		reply("", "");
		assertEquals("false 200 -5000", runFrom200(c));
		reply("<RESULT>oops</RESULT>", "");
		assertEquals("false 200 -4000", runFrom200(c));
		// The failing encrypt runs leave the stored step at 200.
		assertEquals(200, StepManager.getStep(c));
	}

	@Test
	public void appPointChecksWithItsSettingsOnFirstStartOnly() throws Exception {
		ActivityController<?> main = TestApp.create();
		// Clears earlier checks so only this start's are counted.
		IdentifyPoint.checks.clear();
		// the resume reports FirstStart, then OnResume, which AppPoint's settings leave out
		main.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, IdentifyPoint.checks.size());
		// The one recorded check carries AppPoint's three settings values in this order.
		assertEquals(Arrays.asList("apppoint-service-id", "apppoint-promotion-id", "apppoint-user-key"),
				Arrays.asList(IdentifyPoint.checks.get(0)));
	}
}
