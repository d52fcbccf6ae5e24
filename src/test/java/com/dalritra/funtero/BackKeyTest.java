/*
 * Robolectric tests for what the back key does in the main activity, and for the image dialog it
 * can open. Most tests bring the main view up through startMain, while GameServer answers on the
 * loopback address with the quit reply and banner image that quitServer registers. Results are
 * read after idling the main looper, from three places: EngineCalls records of calls into the
 * engine, the server's request log and the activity's shadow. idleUntil, find and imageWidth
 * together wait for a dialog's image to load and then report its pixel width.
 */
package com.dalritra.funtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalritra.hwal_kakao.FunterStartupActivity;
import com.dalritra.myView.MyImageDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import engine.EngineCalls;
import server.GameServer;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	/** The main activity, but with the setting use_quit_dialog_ohtergame answering false. */
	public static class PlainQuitActivity extends FunterStartupActivity {
		/**
		 * Built on the first getResources call and returned from then on, so every caller gets the
		 * same overriding Resources.
		 */
		private Resources res;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			if (res == null) {
				// Looks up the setting's id by name in this package; getIdentifier gives 0 when no
				// such string exists, and then no real id matches.
				final int id = base.getIdentifier("use_quit_dialog_ohtergame", "string", getPackageName());
				// The wrapper shares the base assets, metrics and configuration, so only the one
				// string's value differs from the base.
				res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int rid) {
						return rid == id ? "false" : base.getString(rid);
					}
				};
			}
			return res;
		}
	}

	/**
	 * Idles the main looper and sleeps 10 ms up to 500 times, about five seconds, and stops early
	 * once done holds; the final assert turns a timeout into a test failure.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh TYPE_INT_RGB image is all black, so only the size matters; png(3, 2) gives the 3
		// pixel width that imageWidth later reads back.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The quit server's reply, naming a 3x2 banner that the server also serves. */
	static GameServer quitServer() throws Exception {
		GameServer server = GameServer.start();
		// The quit reply points ImageURL at a banner this same server serves, so the dialog's
		// image download also lands in the server's request log.
		server.put("quit", "{\"ImageURL\":\"http://127.0.0.1:18080/img/banner.png\",\"PageURL\":\"http://127.0.0.1:18080/page\","
				+ "\"LinkURL\":\"http://127.0.0.1:18080/market\"}");
		server.put("img/banner.png", png(3, 2));
		return server;
	}

	/** The main view up by the program's path: the update check done, then the resume. */
	static Activity startMain() {
		Activity a = TestApp.create().get();
		FunteroMain.mInstance.OnUDWFinished(0, "127.0.0.1");
		FunteroMain.mInstance.onResume();
		return a;
	}

	/**
	 * Depth-first search that tests the view itself before its children and returns the first
	 * match in child order, or null if no view in the tree has that type; views that are not
	 * groups end the loop at once through the instanceof check.
	 */
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static int imageWidth(MyImageDialog dlg) {
		View img = dlg.findViewById(FunteroMain.getResId("id", "browse_image"));
		// A dialog whose image has not arrived has no background, reported as -1; once the
		// background is set it is read as a BitmapDrawable, e.g. width 3 for the banner made by
		// png(3, 2).
		return img.getBackground() == null ? -1 : ((BitmapDrawable) img.getBackground()).getBitmap().getWidth();
	}

	@Test
	public void backGoesBackInOpenWebViewThenClosesItThenAsksToQuit() throws Exception {
		GameServer.start();
		Activity a = startMain();
		// Asks the manager to open a web view with key 7 on page1; the idle attaches it before
		// find looks for it under the decor view.
		FunteroMain.mGofMgr.createGLWebViewJNI(7, "http://127.0.0.1:18080/page1", true, 0, 0, 0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		WebView wv = find(a.getWindow().getDecorView(), WebView.class);
		// Two history entries give the view a page to go back to.
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1:18080/page1");
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1:18080/page2");

		// With history to go back to, the first back only calls goBack once and sends no dismiss
		// to the engine.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertNull(EngineCalls.last("dismiss"));

		// The second back closes the web view instead, recording a dismiss call whose arguments
		// print as the key 7 and an empty value, and no dialog is shown yet.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[7, ]", Arrays.toString(EngineCalls.last("dismiss").args));
		assertNull(ShadowDialog.getLatestDialog());

		// With no web view left, the third back opens the quit dialog; the test waits only until
		// some image is set.
		a.onBackPressed();
		final MyImageDialog dlg = (MyImageDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> imageWidth(dlg) != -1);
	}

	@Test
	public void customQuitDialogShowsServerCachedOrDefaultImageAndQuitFinishes() throws Exception {
		GameServer server = quitServer();
		Activity a = startMain();

		// the image named by the quit server
		a.onBackPressed();
		// The first back shows the 3 pixel wide banner named in the quit reply.
		final MyImageDialog first = (MyImageDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> imageWidth(first) != -1);
		assertEquals(3, imageWidth(first));
		first.dismiss();

		// then the cached one, without asking for it again
		a.onBackPressed();
		final MyImageDialog second = (MyImageDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> imageWidth(second) != -1);
		assertEquals(3, imageWidth(second));
		String quit = "GET /quit?ssn=1&market=store_google";
		// The log shows the quit reply asked for on both opens but the banner fetched once, so the
		// second dialog took its image from a cache.
		assertEquals(Arrays.asList(quit, "GET /img/banner.png", quit), server.requests());
		second.dismiss();

		// a bad reply shows the quit_default placeholder (8x8)
		server.clear();
		// After clear, the quit request no longer gets its reply, and the dialog falls back to the
		// 8 pixel wide quit_default image.
		a.onBackPressed();
		final MyImageDialog third = (MyImageDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> imageWidth(third) != -1);
		assertEquals(8, imageWidth(third));

		assertFalse(a.isFinishing());
		// Showing the dialog does not finish the activity; the quit button click does.
		third.findViewById(FunteroMain.getResId("id", "quit_button")).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void plainQuitDialogOkFinishesCancelStays() throws Exception {
		TestApp.reset();
		// PlainQuitActivity answers false for the setting, so back gives a plain AlertDialog with
		// two buttons instead of the image dialog.
		Activity a = Robolectric.buildActivity(PlainQuitActivity.class).create().get();
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit the game?", shadowOf(dlg).getMessage());
		// The negative button leaves the activity running; a second back offers the dialog again,
		// and its positive button finishes the activity.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageDialogKeepsTheImageAndPageTheCallerGave() throws Exception {
		GameServer server = quitServer();
		server.put("img/given.png", png(5, 4));
		Activity a = startMain();
		// Built with its own page and image URLs, the dialog shows the 5 pixel wide given.png, not
		// the 3 pixel banner from the quit reply, and its browse button opens the given page.
		final MyImageDialog dlg = new MyImageDialog(a, 0, 0, "custom_quit", "browse_button", "quit_button",
				"upper_close_button_right", "browse_image", "com.dalritra.hwal_kakao", "http://127.0.0.1:18080/given",
				"http://127.0.0.1:18080/img/given.png", true, (code, arg) -> {});
		dlg.show();
		idleUntil(() -> imageWidth(dlg) != -1);
		assertEquals(5, imageWidth(dlg));
		dlg.findViewById(FunteroMain.getResId("id", "browse_button")).performClick();
		assertEquals("http://127.0.0.1:18080/given", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void bitmapImageDialogShowsAndOpensItsPage() throws Exception {
		Activity a = startMain();
		Bitmap img = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The bitmap constructor needs no server; clicking the first ImageView in the dialog
		// starts an activity whose data is the page URL.
		MyImageDialog dlg = new MyImageDialog(a, img, img, img, img, null, "http://127.0.0.1:18080/page", true, (code, arg) -> {});
		dlg.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dlg.isShowing());
		find(dlg.getWindow().getDecorView(), ImageView.class).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18080/page", page.getDataString());
	}
}
