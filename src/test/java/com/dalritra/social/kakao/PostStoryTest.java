/*
 * Drives KakaoManager's story-posting path under Robolectric. Each test first calls signedIn, then
 * calls one startPostStoryActivity overload. openedScreen then checks the reported start result
 * and the started intent, and builds HwalPostStotyActivity from that intent. Results come through
 * KakaoSocialTest.results(); the bare results() calls before an action mean the next assertion
 * compares only what that action reported.
 */
package com.dalritra.social.kakao;

import static com.dalritra.social.kakao.KakaoSocialTest.list;
import static com.dalritra.social.kakao.KakaoSocialTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalritra.social.base.SocialManager;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.story.BasePostStoryActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PostStoryTest {
	/**
	 * The activity whose started-intent queue openedScreen reads, so signedIn must run before it.
	 */
	private Activity main;
	private KakaoManager km;

	/**
	 * TestApp.create resets the singletons before getCurrentPlatform is read, so km is this run's
	 * fresh manager rather than one left over from an earlier test.
	 */
	private void signedIn() throws Exception {
		main = TestApp.create().start().resume().visible().get();
		km = (KakaoManager) SocialManager.getCurrentPlatform();
		km.login();
		results();
		shadowOf(main).clearNextStartedActivities(); // the update splash
	}

	/** The post screen the last startPostStoryActivity opened, built as Android would. */
	private HwalPostStotyActivity openedScreen() throws Exception {
		// Exactly one entry is expected, so an error or any extra result fails here before the
		// intent is inspected.
		assertEquals(list("onStartPostResult:true:0"), results());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HwalPostStotyActivity.class.getName(), next.getComponent().getClassName());
		// Building from the captured intent hands the screen whatever extras the manager put in
		// it, which is how the text reaches the EditText.
		return Robolectric.buildActivity(HwalPostStotyActivity.class, next).create().start().resume().get();
	}

	/** The stand-in screen's parts in order: picture, post text, public checkbox, post button. */
	private static View part(Activity screen, int i) {
		// This assumes the content view holds a single ViewGroup whose children sit in the
		// documented order; another layout breaks the cast or the index.
		return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}

	private static String text(Activity screen) {
		return ((EditText) part(screen, 1)).getText().toString();
	}

	/**
	 * Posting while signed out must fail without closing the screen, so the same screen can post
	 * once the user signs in again.
	 */
	@Test
	public void postingReportsTrueAndClosesAnErrorReportsFalseAndStays() throws Exception {
		signedIn();
		km.startPostStoryActivity(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), "Come play!");
		HwalPostStotyActivity screen = openedScreen();
		assertEquals("Come play!", text(screen));

		// Logging out after the screen is open makes the failure happen at post time, not at
		// start.
		km.logout();
		results();
		part(screen, 3).performClick();
		assertEquals(list("onPostStoryResult:false:-401"), results());
		assertFalse(screen.isFinishing());

		km.login();
		results();
		part(screen, 3).performClick();
		assertEquals(list("onPostStoryResult:true:0"), results());
		assertTrue(screen.isFinishing());
		JSONObject story = km.getKakao().postedStories.get(0);
		assertEquals("Come play!", story.getString("content"));
		// The width and height in the path come from the 64 by 48 bitmap passed in above.
		assertTrue(story.getString("media_path").endsWith(".png?width=64&height=48"));
		assertEquals(2, story.getJSONArray("execute_url_info").length());
	}

	@Test
	public void errorWithNoResultReportsFalse() throws Exception {
		signedIn();
		// Replacing the static kakao field lets this start call report an error through the
		// handler instead of opening a screen.
		KakaoManager.kakao = new Kakao(main, "id", "secret") {
			@Override
			public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<? extends BasePostStoryActivity> postActivity, Bitmap bitmap, String content) {
				// Reflection reaches onError whatever its access, and passes a null JSON result to
				// exercise that path.
				ReflectionHelpers.callInstanceMethod(handler, "onError", ClassParameter.from(int.class, 500),
						ClassParameter.from(int.class, -500), ClassParameter.from(JSONObject.class, null));
			}
		};
		km.startPostStoryActivity(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "x");
		// Unlike the true:0 and false:-401 results, the expected string has no code after false.
		assertEquals(list("onStartPostResult:false"), results());
	}

	@Test
	public void rawPixelsUrlAndScreenshotFormsOpenTheScreen() throws Exception {
		signedIn();
		// A 2 by 2 picture at 4 bytes a pixel needs 16 bytes. With every byte 255, each channel is
		// at its maximum, so pixel (1, 1) must be opaque white whatever the channel order.
		byte[] white = new byte[2 * 2 * 4];
		java.util.Arrays.fill(white, (byte) 255);
		km.startPostStoryActivity(white, 2, 2, "raw");
		openedScreen();
		Bitmap b = km.getKakao().getStoryBitmap();
		assertEquals(Color.WHITE, b.getPixel(1, 1));

		// The local server's 5 by 3 PNG is what lets the width check below expect 5.
		HttpServer server = KakaoSocialTest.servePng(5, 3);
		km.startPostStoryActivity(KakaoSocialTest.url(server, "/img.png"), "url");
		HwalPostStotyActivity screen = openedScreen();
		assertEquals(5, km.getKakao().getStoryBitmap().getWidth());
		assertEquals("url", text(screen));
		// a URL with no picture behind it opens nothing
		km.startPostStoryActivity(KakaoSocialTest.url(server, "/none.png"), "url");
		server.stop(0);
		// A failed download reports nothing and starts no activity, so both checks come back
		// empty.
		assertEquals(list(), results());
		assertNull(shadowOf(main).getNextStartedActivity());

		km.startPostStoryActivity("shot");
		openedScreen();
		b = km.getKakao().getStoryBitmap();
		// With no picture given, the screenshot is expected to be as wide as the main window's
		// decor view.
		assertEquals(main.getWindow().getDecorView().getWidth(), b.getWidth());
	}
}
