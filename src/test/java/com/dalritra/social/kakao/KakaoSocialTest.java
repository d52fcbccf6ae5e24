/*
 * Exercises KakaoManager's login, session and message calls and checks the results it reports to
 * the engine. results() idles the main looper and collects the KakaoManager calls that EngineCalls
 * recorded, as method, success flag and JSON status. It then clears the record, so each check sees
 * only calls made since the one before. The message tests serve a PNG from a loopback HttpServer
 * and read the sent template and meta info back from the sentLinkMessages list on the Kakao
 * object.
 */
package com.dalritra.social.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalritra.funtero.BackKeyTest;
import com.dalritra.social.base.SocialManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class KakaoSocialTest {

	/** The results handed to the engine since the last look, as "method:success[:status of the result]". */
	static List<String> results() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		for (EngineCalls.Call c : EngineCalls.all()) {
			if (c.cls.equals("KakaoManager"))
				out.add(c.method + ":" + c.args[0] + (c.args[1] == null ? "" : ":" + new JSONObject((String) c.args[1]).getInt("status")));
		}
		EngineCalls.clear();
		return out;
	}

	/** results(), once the message's answer has reached the engine (its image is fetched in the background). */
	static List<String> sendResults() throws Exception {
		// Waits for onSendMessageResult to be recorded, so the list is not read while the fetch is
		// still running.
		BackKeyTest.idleUntil(() -> EngineCalls.last("onSendMessageResult") != null);
		return results();
	}

	static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	/** A loopback server on a free port serving a w x h PNG at /img.png (other paths: 404). */
	static HttpServer servePng(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An empty ARGB image of the given size; only its size matters, since the sender reports
		// it as imageWidth and imageHeight.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
		final byte[] body = out.toByteArray();
		// Port 0 takes a free port, which url() reads back.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/img.png", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		return s;
	}

	static String url(HttpServer s, String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	@Test
	public void loginOnResumeAuthorizeAndTokensKeptAcrossManagers() throws Exception {
		// Start and resume try a login with no stored token, which reports -401.
		Activity act = TestApp.create().start().resume().get();
		assertEquals(list("onLoginResult:false:-401"), results());
		KakaoManager km = (KakaoManager) SocialManager.getCurrentPlatform();
		km.login();
		assertEquals(list("onLoginResult:true:0"), results());

		// A new manager on the same activity still sees the session, so the tokens outlive the
		// manager instance.
		KakaoManager again = new KakaoManager(act);
		assertTrue(again.isValidSession());
		again.authorize();
		assertEquals(list("onLoginResult:true:0"), results());
		again.localUser();
		assertEquals(list("onLocalUserResult:true:0"), results());
		again.getFriends();
		assertEquals(list("onFriendsResult:true:0"), results());

		again.logout();
		assertEquals(list("onLogoutResult:true:0"), results());
		// After logout, a fresh manager sees no session either.
		assertFalse(new KakaoManager(act).isValidSession());
		// no session: local user asks for authorization, which fails, and reports false
		again.localUser();
		assertEquals(list("onLoginResult:false:-401", "onLocalUserResult:false"), results());
		again.getFriends();
		assertEquals(list("onFriendsResult:false:-401"), results());
		again.unregister();
		assertEquals(list("onRegisterResult:false:-401"), results());
		// Unregistering after a login succeeds and ends the session.
		again.login();
		again.unregister();
		assertEquals(list("onLoginResult:true:0", "onRegisterResult:true:0"), results());
		assertFalse(again.isValidSession());
	}

	@Test
	public void templateMessageCarriesImageFromLoopbackUrl() throws Exception {
		HttpServer server = servePng(6, 4);
		TestApp.create();
		KakaoManager km = (KakaoManager) SocialManager.getCurrentPlatform();
		km.login();
		EngineCalls.clear();
		// target_usn becomes receiver_id, templete_id becomes template_id, extra becomes
		// executeurl, and the tags go into meta_info.
		km.SendMsgTemplete("{\"target_usn\":\"42\",\"img_url\":\"" + url(server, "/img.png") + "\",\"extra\":\"sender=7&reason=2\","
				+ "\"templete_id\":\"T9\",\"tag_1\":\"a\",\"tag_2\":\"\"}");
		assertEquals(list("onSendMessageResult:true:0"), sendResults());
		Map<String, Object> sent = km.getKakao().sentLinkMessages.get(0);
		assertEquals("42", sent.get("receiver_id"));
		assertEquals("T9", sent.get("template_id"));
		Map<?, ?> meta = (Map<?, ?>) sent.get("meta_info");
		assertEquals(6, meta.get("imageWidth"));
		assertEquals(4, meta.get("imageHeight"));
		assertEquals("sender=7&reason=2", meta.get("executeurl"));
		assertEquals("a", meta.get("tag_1"));
		// An empty tag is left out of meta_info rather than kept empty.
		assertNull(meta.get("tag_2"));

		// The first argument is read as key=value pairs joined by &; the pair bad has no value and
		// is dropped.
		km.sendImageMsgExt("k1=v1&bad", 43, url(server, "/img.png"), "", "T8");
		assertEquals(list("onSendMessageResult:true:0"), sendResults());
		meta = (Map<?, ?>) km.getKakao().sentLinkMessages.get(1).get("meta_info");
		assertEquals("v1", meta.get("k1"));
		assertEquals(4, meta.size()); // image, its width and height, k1
		// an image that cannot be fetched: nothing is sent, false is reported
		km.sendImageMsgExt("", 43, url(server, "/missing.png"), "", "T8");
		assertEquals(list("onSendMessageResult:false"), sendResults());
		// Still two sent messages: the failed fetch sent nothing.
		assertEquals(2, km.getKakao().sentLinkMessages.size());

		// the image is fetched off the main thread: the call returns while the server still holds it back
		CountDownLatch release = new CountDownLatch(1);
		// Holds the response until released, then answers 404, so this send also fails.
		server.createContext("/slow.png", ex -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		km.sendImageMsgExt("", 43, url(server, "/slow.png"), "", "T8");
		// No result yet while the server holds the image back, so sendImageMsgExt returned without
		// waiting for it.
		assertNull(EngineCalls.last("onSendMessageResult"));
		release.countDown();
		assertEquals(list("onSendMessageResult:false"), sendResults());
		server.stop(0);
	}
}
