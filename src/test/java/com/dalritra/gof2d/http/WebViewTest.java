/*
 * Drives the engine-facing web views end to end under Robolectric. The manager's JNI entry points
 * create either a dialog or a view laid over the GL surface. The test then plays the WebView
 * client and JavaScript bridge callbacks by hand and checks what reached the engine. Each created
 * object is handed back to the engine through a GotWebViewJNI call, which got() reads. Every
 * listener call is recorded by EngineCalls, so web() can compare the whole sequence as text. Tests
 * start from ProgressAndDialogTest.start and call idle() wherever showing or closing is posted to
 * the main looper.
 */
package com.dalritra.gof2d.http;

import static com.dalritra.gof2d.sys.ProgressAndDialogTest.idle;
import static com.dalritra.gof2d.sys.ProgressAndDialogTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.utils.GofUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/**
	 * Local address for every page. Tests compare it against the loaded URL and use PAGE + "2" as
	 * a second page on the same host, which the own-site checks accept as the app's own.
	 */
	static final String PAGE = "http://127.0.0.1:18080/page";

	/** What the web listeners handed the engine, one call a line. */
	private static String web() {
		// Keeps only the calls recorded for the web listener class and strips the class name plus
		// its one separator character, so each line reads like pageLoadStart(5, "...").
		StringBuilder sb = new StringBuilder();
		for (EngineCalls.Call c : EngineCalls.all())
			if (c.cls.equals("GofWebViewJNIListener"))
				sb.append(c.toString().substring(c.cls.length() + 1)).append('\n');
		return sb.toString();
	}

	/**
	 * Reads the newest GotWebViewJNI call, checks that its first argument is the key the test
	 * passed to the create call, and returns its second argument, the dialog or view. It fails if
	 * the last created object belongs to another key.
	 */
	private static Object got(int key) {
		EngineCalls.Call c = EngineCalls.last("GotWebViewJNI");
		assertEquals(key, c.args[0]);
		return c.args[1];
	}

	@Test
	public void webDialogReportsToEngineWithItsKey() {
		GofManager m = start(true);
		Activity a = m.GetActivity();
		// Flags 0x40 | 0x400: the asserts below expect a title bar holding the title text with a
		// Button as its second child.
		m.createWebDialogJNI(5, PAGE, true, "Notice", 0x40 | 0x400);
		GofWebDialog d = (GofWebDialog) got(5);
		assertTrue(d.isShowing());
		assertEquals("Notice", d.mTitle.getText().toString());
		assertTrue(((ViewGroup) d.mTitle.getParent()).getChildAt(1) instanceof Button);
		WebView w = d.mWebView;
		ShadowWebView sw = shadowOf(w);
		assertEquals(PAGE, sw.getLastLoadedUrl());
		WebViewClient wc = sw.getWebViewClient();
		// Page start and finish are invoked by hand with the dialog's own page, so both are
		// reported with key 5. The js call that follows on that same page is reported too.
		wc.onPageStarted(w, PAGE, null);
		wc.onPageFinished(w, PAGE);
		GofJavaScriptBridge js = (GofJavaScriptBridge) sw.getJavascriptInterface("android");
		js.jsCallAppMethod("buy", "item=1");

		// mailto:, tel: and the user-intent list are handled here, the rest asks the engine
		assertTrue(wc.shouldOverrideUrlLoading(w, "tel:0212345678"));
		// The tel: link is handled inside the dialog and starts a dial activity. It never reaches
		// the engine: the expected log at the end has no shouldStartLoad line for it.
		assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
		// The scheme match ignores case, so MAILTO: still goes to the mail chooser. The wrapped
		// send intent carries the address after the prefix, and no subject for an address other
		// than the CS one.
		assertTrue(wc.shouldOverrideUrlLoading(w, "MAILTO:friend@example.invalid"));
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("friend@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// the program's own entry: mail to the CS address gets the game's inquiry subject
		assertTrue(wc.shouldOverrideUrlLoading(w, "mailto:cs@example.invalid"));
		mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hwal_kakao 게임 문의", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		final List<String> mine = new ArrayList<String>();
		m.addWebViewUserIntent("gof://", "shop", new Listener() {
			@Override
			public boolean onShouldStartLoad(String url) {
				mine.add(url);
				return true;
			}
		});
		assertTrue(wc.shouldOverrideUrlLoading(w, "gof://open/shop"));
		assertEquals("[gof://open/shop]", mine.toString());
		// the engine allows it: the view loads it
		assertFalse(wc.shouldOverrideUrlLoading(w, PAGE + "2"));

		// loadUrlJNI percent-encodes the space and the UTF-8 bytes of the Hangul query text while
		// the slashes, ? and = stay as they are. It also sets the new title text on the dialog.
		m.loadUrlJNI(d, "http://127.0.0.1:18080/web/next page?q=한글", false, "Next");
		assertEquals("http://127.0.0.1:18080/web/next%20page?q=%ED%95%9C%EA%B8%80", sw.getLastLoadedUrl());
		assertEquals("Next", d.mTitle.getText().toString());

		// jsOnClose posts the dismiss, so the dialog stays up until idle runs the main looper. The
		// close argument travels to the engine as the dismiss argument.
		js.jsOnClose("done");
		idle();
		assertFalse(d.isShowing());
		// Closing the already dismissed dialog again, once through the engine and once directly,
		// must add no second dismiss line to the log.
		m.closeWebObjectJNI(d);
		d.dismiss();
		idle();
		// The full log in order: start, finish, the js call, the one URL the engine was asked
		// about, and a single dismiss.
		assertEquals("pageLoadStart(5, \"" + PAGE + "\")\npageLoadFinish(5, \"" + PAGE + "\")\n"
				+ "javaScriptCall(5, \"buy\", \"item=1\")\nshouldStartLoad(5, \"" + PAGE + "2\")\n"
				+ "dismiss(5, \"done\")\n", web());
	}

	@Test
	public void webDialogSecondFormTitleColoursFullscreenOrArea() {
		GofManager m = start(true);
		// Second form of the call: flags 0x40 | 0x2000, a zero area, Color.WHITE and the title,
		// then 0xFF112233, 0xFF445566 and 40, which the asserts below read back as the bar colour,
		// the title colour and the bar height in dip.
		m.createWebDialogJNI(6, PAGE, true, 0x40 | 0x2000, 0, 0, 0, 0, 0, Color.WHITE, "Event", 0xFF112233, 0xFF445566, 40);
		GofWebDialog d = (GofWebDialog) got(6);
		assertEquals(0xFF445566, d.mTitle.getCurrentTextColor());
		View bar = (View) d.mTitle.getParent();
		assertEquals(0xFF112233, ((ColorDrawable) bar.getBackground()).getColor());
		// The bar height is 40 dip converted with the dialog's own context, so the expected pixel
		// count follows the test display's density.
		assertEquals(GofUtil.dipToPixel(d.getContext(), 40), bar.getLayoutParams().height);
		// Only the title sits in the bar here, unlike the first test's flags, which added a Button
		// beside it.
		assertEquals(1, ((ViewGroup) bar).getChildCount());
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		// Without bit 0x4 the window fills the screen: both sizes are MATCH_PARENT and
		// FLAG_FULLSCREEN is set.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height);
		assertNotEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// bit 4: the page in the given area, not fullscreen; no title without bit 0x40
		m.createWebDialogJNI(7, PAGE, true, 0x4, 10, 20, 310, 220, 0, 0, "Unused", 0, 0, 0);
		d = (GofWebDialog) got(7);
		assertTrue(d.isShowing());
		assertNull(d.mTitle);
		// The area is given as left, top, right, bottom and applied to the content view: 310 - 10
		// = 300 wide and 220 - 20 = 200 high.
		assertEquals(300, d.mContent.getLayoutParams().width);
		assertEquals(200, d.mContent.getLayoutParams().height);
		assertEquals(0, d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void glWebViewOverGlViewGoesBackThenCloses() {
		GofManager m = start(true);
		Activity a = m.GetActivity();
		ViewGroup root = (ViewGroup) m.GetGLSurface().getRootView();
		// Takes the child count before creating the view, so the checks after closing prove that
		// exactly what was added is removed.
		int views = root.getChildCount();
		// The GL view uses the same area convention: left 10, top 20, right 310, bottom 420 gives
		// the 300x400+10+20 layout checked below. The view is added straight to the GL surface's
		// root.
		m.createGLWebViewJNI(8, PAGE, true, 0, 10, 20, 310, 420, Color.BLACK);
		GLWebView g = (GLWebView) got(8);
		assertSame(root, g.child.getParent());
		RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) g.wv.getLayoutParams();
		assertEquals("300x400+10+20", area.width + "x" + area.height + "+" + area.leftMargin + "+" + area.topMargin);
		ShadowWebView sw = shadowOf(g.wv);
		assertEquals(PAGE, sw.getLastLoadedUrl());

		// the engine loads another page into the open view
		m.loadUrlJNI(g, PAGE + "2", true, null);
		assertEquals(PAGE + "2", sw.getLastLoadedUrl());

		// the history the WebView keeps of the two pages: back goes back, then closes
		sw.pushEntryToHistory(PAGE);
		sw.pushEntryToHistory(PAGE + "2");
		a.onBackPressed();
		assertEquals(1, sw.getGoBackInvocations());
		assertSame(root, g.child.getParent());
		// With no page left to go back to, back closes the view. Its child leaves the root, no
		// confirm dialog appears, and the engine gets a dismiss with an empty argument.
		a.onBackPressed();
		idle();
		assertEquals(views, root.getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("dismiss(8, \"\")\n", web());
	}

	@Test
	public void glWebViewBackOptionsAndClose() {
		GofManager m = start(true);
		Activity a = m.GetActivity();
		ViewGroup root = (ViewGroup) m.GetGLSurface().getRootView();
		int views = root.getChildCount();
		// 0x800: back does not close it
		m.createGLWebViewJNI(9, PAGE, true, 0x800, 0, 0, 480, 800, 0);
		GLWebView g = (GLWebView) got(9);
		a.onBackPressed();
		assertSame(root, g.child.getParent());
		// Only the engine's close removes this view. It still reports dismiss to the engine with
		// an empty argument, as the log below shows.
		m.closeWebObjectJNI(g);
		idle();
		assertEquals(views, root.getChildCount());

		// 0x8000: back is ignored, even with a page to go back to
		m.createGLWebViewJNI(10, PAGE, true, 0x8000, 0, 0, 480, 800, 0);
		g = (GLWebView) got(10);
		shadowOf(g.wv).pushEntryToHistory(PAGE);
		shadowOf(g.wv).pushEntryToHistory(PAGE + "2");
		a.onBackPressed();
		assertEquals(0, shadowOf(g.wv).getGoBackInvocations());
		assertSame(root, g.child.getParent());
		((GofJavaScriptBridge) shadowOf(g.wv).getJavascriptInterface("android")).jsOnClose("bye");
		idle();
		assertEquals(views, root.getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("dismiss(9, \"\")\ndismiss(10, \"bye\")\n", web());
	}

	@Test
	public void webDialogAnswersItsOwnSiteOnlyAndFreesBackWhenAnErrorDismissesIt() {
		GofManager m = start(true);
		m.createWebDialogJNI(11, PAGE, true, "", 0);
		GofWebDialog d = (GofWebDialog) got(11);
		WebView w = d.mWebView;
		WebViewClient wc = shadowOf(w).getWebViewClient();
		GofJavaScriptBridge js = (GofJavaScriptBridge) shadowOf(w).getJavascriptInterface("android");
		// the user followed a link to another site: its page does not reach the app
		wc.onPageStarted(w, "http://www.example.invalid/", null);
		js.jsCallAppMethod("buy", "item=1");
		js.jsOnClose("x");
		// Back on a page of PAGE's host, js calls are accepted again and reported.
		wc.onPageStarted(w, PAGE + "2", null);
		js.jsCallAppMethod("buy", "item=2");
		// the listener asks to dismiss on a page error: back is the app's again
		wc.onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE + "3");
		idle();
		assertFalse(d.isShowing());
		// The dismiss must clear the activity's back listener field; otherwise back presses would
		// still go to the closed dialog.
		assertNull(ReflectionHelpers.getField(FunteroMain.mInstance, "backListener"));
		// The log holds no entry for item=1 or for the x close, and the error dismiss carries a
		// null argument.
		assertEquals("pageLoadStart(11, \"http://www.example.invalid/\")\npageLoadStart(11, \"" + PAGE + "2\")\n"
				+ "javaScriptCall(11, \"buy\", \"item=2\")\ndismiss(11, null)\n", web());
	}

	@Test
	public void webDialogAsksTheAppForTheGuiOfItsKey() {
		final GofManager m = start(true);
		final IFunterMain app = m.GetAppBridge();
		final List<Object> keys = new ArrayList<Object>();
		// Replaces the manager's app bridge with a proxy that forwards every method to the real
		// bridge except onViewGUISetup. That one records its key argument and returns an empty
		// layout as the GUI.
		ReflectionHelpers.setField(m, "funterMain", Proxy.newProxyInstance(IFunterMain.class.getClassLoader(),
				new Class<?>[] { IFunterMain.class }, (p, method, args) -> {
					if (!method.getName().equals("onViewGUISetup"))
						return method.invoke(app, args);
					keys.add(args[0]);
					return new LinearLayout(m.GetActivity());
				}));
		// With flag 0x80 the dialog asks the app for a GUI using the key 5 passed here, and it
		// still shows. The key list must hold that key exactly once.
		m.createWebDialogJNI(12, PAGE, true, 0x80, 0, 0, 480, 800, 5, 0, "", 0, 0, 0);
		assertTrue(((GofWebDialog) got(12)).isShowing());
		assertEquals("[5]", keys.toString());
	}

	@Test
	public void glWebViewWithoutSettingsTakesItsOwnPageCallsAndClosesWithBack() {
		GofManager m = start(true);
		Activity a = m.GetActivity();
		ViewGroup root = (ViewGroup) m.GetGLSurface().getRootView();
		int views = root.getChildCount();
		final List<String> calls = new ArrayList<String>();
		// Built directly with a local listener rather than through the manager, so nothing goes to
		// the engine and the listener's own list is the record.
		GLWebView g = new GLWebView(a, root, new Listener() {
			@Override
			public int onJavaScriptCall(String method, String param) {
				calls.add(method + " " + param);
				return 0;
			}

			@Override
			public void onDismiss(String closeArg) {
				calls.add("dismiss");
			}
		});
		g.loadUrl(PAGE);
		GofJavaScriptBridge js = (GofJavaScriptBridge) shadowOf(g.wv).getJavascriptInterface("android");
		// loadUrl made PAGE the current page, so this first call comes from the own site and is
		// recorded.
		js.jsCallAppMethod("buy", "item=1");
		// a link followed to another site: its page does not reach the app
		shadowOf(g.wv).getWebViewClient().onPageStarted(g.wv, "http://www.example.invalid/", null);
		js.jsCallAppMethod("buy", "item=2");
		js.jsOnClose("x");
		// The ignored close left the view up. With no history, back now closes it, and the
		// listener's onDismiss is the last call.
		a.onBackPressed();
		idle();
		assertEquals(views, root.getChildCount());
		assertEquals("[buy item=1, dismiss]", calls.toString());
	}

	/** A listener that answers nothing; a test overrides what it needs. */
	static class Listener implements IWebViewListener {
		public void onPageLoadStart(String url) {
		}

		public void onPageLoadFinish(String url) {
		}

		/**
		 * False means the listener does not take the URL; the user-intent listener in the first
		 * test returns true to take it.
		 */
		public boolean onShouldStartLoad(String url) {
			return false;
		}

		public void onDismiss(String closeArg) {
		}

		public boolean onPageError(String url, int errcode, String emsg) {
			return false;
		}

		public int onJavaScriptCall(String method, String param) {
			return 0;
		}
	}
}
