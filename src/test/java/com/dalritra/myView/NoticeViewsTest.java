/*
 * Drives the web views that the engine opens through FunteroMain.mGofMgr under Robolectric, and
 * checks what they load, what they hand back to the engine and what they store. Each test first
 * brings the main activity up with startMain, then asks for a view by name (notice, urls,
 * my_multiwebview) or as an agreement view. It waits with handed until a GotWebViewJNI call
 * carries the view object, then drives the view's buttons or bridge methods. Results are read back
 * from EngineCalls records, from the URL the WebView shadow last loaded and from the activity's
 * WebviewUrlInfo preferences.
 */
package com.dalritra.myView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalritra.funtero.FunteroMain;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.EngineCalls;
import server.GameServer;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class NoticeViewsTest {
	/**
	 * Base of every page URL the tests expect; entries add a path such as e1 or n1, so loaded URLs
	 * are compared as plain strings.
	 */
	static final String S = "http://127.0.0.1:18080/";

	/**
	 * Activity from the latest startMain; tests read started intents, preferences and views by id
	 * from it.
	 */
	Activity a;

	/** The main view up by the program's path: the update check done, then the resume. */
	void startMain() {
		// Only the activity is taken from the controller; the update-check callback and onResume
		// below are called directly on FunteroMain.mInstance instead.
		a = TestApp.create().get();
		// Called with result 0 and the loopback host, and before onResume, so the resume follows a
		// finished check.
		FunteroMain.mInstance.OnUDWFinished(0, "127.0.0.1");
		FunteroMain.mInstance.onResume();
	}

	/**
	 * Runs the tasks already due on the main looper, so posted UI work such as a dismiss report
	 * has happened before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The URL the WebView shadow recorded on its last load, which the tests treat as the page on
	 * screen.
	 */
	static String shown(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/**
	 * Formats the arguments of the latest engine call with this name, e.g. [5, null] for a dismiss
	 * of view 5 with a null second argument; null when no such call was recorded.
	 */
	static String args(String method) {
		EngineCalls.Call c = EngineCalls.last(method);
		return c == null ? null : Arrays.toString(c.args);
	}

	/** The view handed to the engine, waiting (bounded) for the notice server's reply. */
	@SuppressWarnings("unchecked")
	static <T> T handed(int count) throws InterruptedException {
		// At most 500 rounds 10 ms apart, about five seconds, idling the main looper each round so
		// posted work can run; it stops early once count handovers are recorded.
		for (int i = 0; i < 500 && EngineCalls.named("GotWebViewJNI").size() < count; i++) {
			idle();
			Thread.sleep(10);
		}
		List<EngineCalls.Call> got = EngineCalls.named("GotWebViewJNI");
		// Fails on fewer or more handovers than count, so a stray extra view also fails the test.
		assertEquals(count, got.size());
		// Argument 1 of the count-th handover is the view object; the unchecked cast means a wrong
		// expected type fails only at the caller's assignment.
		return (T) got.get(count - 1).args[1];
	}

	void tap(WebView wv) {
		// Both events share one time and nearly one point (20,20 then 22,21), giving the WebView a
		// press and release in place rather than a drag.
		long t = SystemClock.uptimeMillis();
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 22, 21, 0));
	}

	@Test
	public void noticeViewPagesEventsThenNoticesAndShowsTheSameOnReopen() throws Exception {
		// No notice reply is put yet, so the first request gets the error reply the next block
		// expects.
		GameServer server = GameServer.start();
		startMain();

		// a bad reply (404) from the notice server: the view is dismissed at once
		FunteroMain.mGofMgr.createCustomViewJNI("notice", 5, "", true, 0, 0, 0, 0, 0, 0);
		// Waits like handed, about five seconds at most, but for a dismiss report instead of a
		// handover.
		for (int i = 0; i < 500 && EngineCalls.last("dismiss") == null; i++) {
			idle();
			Thread.sleep(10);
		}
		// Here dismiss carries null as its second argument, unlike the empty string sent after a
		// normal close later on.
		assertEquals("[5, null]", args("dismiss"));
		// The first logged request shows the query the app builds: ssn, country, market and lang.
		assertEquals("GET /notice?ssn=1&country=kr&market=google&lang=ko", server.requests().get(0));

		// Two event entries, e1 with a link and e2 with an empty one, then one notice entry n1;
		// events page before notices, so the order is e1, e2, n1.
		server.put("notice", "{\"Event\":{\"List\":[{\"URL\":\"" + S + "e1\",\"Link\":\"" + S + "e1link\"},"
				+ "{\"URL\":\"" + S + "e2\",\"Link\":\"\"}]},\"Notice\":{\"List\":[{\"URL\":\"" + S + "n1\",\"Link\":\"\"}]}}");
		FunteroMain.mGofMgr.createCustomViewJNI("notice", 5, "", true, 0, 0, 0, 0, 0, 0);
		// The notice name is handed over as a GLMonWebView whose first page is the first event.
		GLMonWebView mon = handed(1);
		assertEquals(S + "e1", shown(mon.wv));

		// a tap opens the entry's link
		tap(mon.wv);
		// A tap on a page whose entry has a link starts an ACTION_VIEW intent for that link, which
		// the activity shadow records.
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(S + "e1link", link.getDataString());

		// close goes to the next page; "not today" hides an entry
		mon.closeBtn.performClick();
		assertEquals(S + "e2", shown(mon.wv));
		// notShown marks e2, the page on screen, so the close after it skips nothing yet and moves
		// on to n1.
		mon.notShown.performClick();
		mon.closeBtn.performClick();
		assertEquals(S + "n1", shown(mon.wv));

		// noticeJump from JavaScript jumps; any other call goes to the engine
		mon.jsCallAppMethod("noticeJump", "0");
		assertEquals(S + "e1", shown(mon.wv));
		// Any other method goes to the engine's javaScriptCall as view id, method and argument,
		// giving [5, share, x].
		mon.jsCallAppMethod("share", "x");
		assertEquals("[5, share, x]", args("javaScriptCall"));

		// e2 stays hidden today; closing the last page dismisses the view
		EngineCalls.clear();
		// From e1, close skips the hidden e2 and lands on n1.
		mon.closeBtn.performClick();
		assertEquals(S + "n1", shown(mon.wv));
		mon.closeBtn.performClick();
		// The dismiss report is posted, so the looper runs before it is read.
		idle();
		assertEquals("[5, ]", args("dismiss"));

		// a second opening uses the fetched list: the same three pages
		FunteroMain.mGofMgr.createCustomViewJNI("notice", 5, "", true, 0, 0, 0, 0, 0, 0);
		GLMonWebView again = handed(1);
		// urlList still holds all three URLs, hidden e2 included; hiding only changes where close
		// moves, and the request count below shows no second fetch.
		assertEquals(Arrays.asList(S + "e1", S + "e2", S + "n1"), again.urlList);
		assertEquals(S + "e1", shown(again.wv));
		assertEquals(2, server.requests().size());

		// from the next day the hidden entry shows again
		a.getSharedPreferences("WebviewUrlInfo", 0).edit().putString(S + "e2", "20000101").commit();
		again.closeBtn.performClick();
		assertEquals(S + "e2", shown(again.wv));
	}

	@Test
	public void urlViewShowsGivenPagesAndClosesFromTheEngine() throws Exception {
		startMain();
		// The urls name takes pipe-separated URLs in the third argument, here pages a and b.
		FunteroMain.mGofMgr.createCustomViewJNI("urls", 6, S + "a|" + S + "b", true, 0, 0, 0, 0, 0, 0);
		GLMonWebView mon = handed(1);
		// No server fetch is made for this name, so nothing is dismissed on open.
		assertNull(EngineCalls.last("dismiss"));
		assertEquals(S + "a", shown(mon.wv));
		mon.closeBtn.performClick();
		assertEquals(S + "b", shown(mon.wv));

		ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
		// Child count of the decor view before closing; the engine close must remove exactly one
		// child.
		int views = root.getChildCount();
		// Engine-side close takes the view object it was handed; dismiss then reports an empty
		// second argument once the looper runs.
		FunteroMain.mGofMgr.closeCustomWebObjectJNI(mon);
		idle();
		assertEquals("[6, ]", args("dismiss"));
		assertEquals(views - 1, root.getChildCount());
	}

	@Test
	public void agreementButtonsAndTheEngineCloseIt() throws Exception {
		startMain();
		// Agreement views have their own entry point and are handed over as GLAgreementWebView;
		// their layout sits in the activity, so its ids are found there.
		FunteroMain.mGofMgr.createAgreementWebViewJNI("agree", 8, S + "terms", true, 0, 0, 0, 0, 0, 0);
		idle();
		assertTrue(EngineCalls.last("GotWebViewJNI").args[1] instanceof GLAgreementWebView);
		WebView wv = a.findViewById(FunteroMain.getResId("id", "agreement_webview"));
		assertEquals(S + "terms", shown(wv));
		a.findViewById(FunteroMain.getResId("id", "btn_agree")).performClick();
		idle();
		// Agree reports the word agree as dismiss's second argument; disagree below reports
		// disagree.
		assertEquals("[8, agree]", args("dismiss"));

		FunteroMain.mGofMgr.createAgreementWebViewJNI("agree", 8, S + "terms", true, 0, 0, 0, 0, 0, 0);
		idle();
		a.findViewById(FunteroMain.getResId("id", "btn_disagree")).performClick();
		idle();
		assertEquals("[8, disagree]", args("dismiss"));

		// Clearing first makes last(GotWebViewJNI) below return this third view, not an earlier
		// one.
		EngineCalls.clear();
		FunteroMain.mGofMgr.createAgreementWebViewJNI("agree", 8, S + "terms", true, 0, 0, 0, 0, 0, 0);
		idle();
		FunteroMain.mGofMgr.closeCustomWebObjectJNI(EngineCalls.last("GotWebViewJNI").args[1]);
		idle();
		assertEquals("[8, ]", args("dismiss"));
		assertNull(a.findViewById(FunteroMain.getResId("id", "agreement_webview")));
	}

	@Test
	public void emptyAgreementUrlDisagreesAndShowsNothing() {
		startMain();
		// An empty URL built at run time rather than as a literal; with it the view reports
		// disagree and no layout is left.
		FunteroMain.mGofMgr.createAgreementWebViewJNI("agree", 8, new StringBuilder(S).substring(S.length()), false, 0, 0, 0, 0, 0, 0);
		idle();
		assertEquals("[8, disagree]", args("dismiss"));
		// Exactly one dismiss is recorded, so disagree is reported once only.
		assertEquals(1, EngineCalls.named("dismiss").size());
		assertNull(a.findViewById(FunteroMain.getResId("id", "agreement_webview")));
	}

	@Test
	public void multiWebViewFromTheEnginePagesAndReportsNotToday() throws Exception {
		startMain();
		// my_multiwebview is handed over as GLMultiWebView, paging three pipe-separated URLs with
		// previous, next and a page counter.
		FunteroMain.mGofMgr.createCustomViewJNI("my_multiwebview", 9, S + "a|" + S + "b|" + S + "c", true, 0, 0, 0, 0, 0, 0);
		GLMultiWebView mv = handed(1);
		assertEquals(S + "a", shown(mv.wv));
		mv.nextBtn.performClick();
		assertEquals(S + "b", shown(mv.wv));
		// The counter is one-based: the second of three pages reads 2 / 3.
		assertEquals("2 / 3", mv.pagetxt.getText().toString());
		// Paging wraps: from b, two steps back pass a and land on c, and next from c returns to a.
		mv.preBtn.performClick();
		mv.preBtn.performClick();
		assertEquals(S + "c", shown(mv.wv));
		mv.nextBtn.performClick();
		assertEquals(S + "a", shown(mv.wv));

		// The notShown state is reported when the view closes: setMultiWebViewShown gets false,
		// and a later close without the click reports true.
		mv.notShown.performClick();
		FunteroMain.mGofMgr.closeCustomWebObjectJNI(mv);
		idle();
		assertEquals("[false]", args("setMultiWebViewShown"));
		assertEquals("[9, ]", args("dismiss"));
		// btn_pre belongs to the multi-view layout; finding none shows the layout was removed.
		assertNull(a.findViewById(FunteroMain.getResId("id", "btn_pre")));

		FunteroMain.mGofMgr.createCustomViewJNI("my_multiwebview", 9, S + "a", true, 0, 0, 0, 0, 0, 0);
		// handed(2) because this test's first handover is still recorded.
		mv = handed(2);
		mv.closeBtn.performClick();
		assertEquals("[true]", args("setMultiWebViewShown"));
	}

	@Test
	public void viewsStartWithoutViewSettings() {
		startMain();
		ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
		// The factory is called directly with null where the engine path supplies view settings
		// and other objects, so the view must work without them.
		GLMonWebView mon = GLMonWebView.createMonWebView(a, root, null, FunteroMain.mInstance, null, new String[] { S + "a" }, true);
		mon.loadUrl(mon.getLaunchidx(0));
		assertEquals(S + "a", shown(mon.wv));
		// Close with an empty argument, then an idle, removes this view before the next one is
		// created in the same root.
		mon.Close("");
		idle();

		GLMultiWebView mv = GLMultiWebView.createMulitWebView(a, root, null, FunteroMain.mInstance, new String[] { S + "m" }, true);
		// The multi view's loadUrl takes a page index and a settings object, null here.
		mv.loadUrl(0, null);
		assertEquals(S + "m", shown(mv.wv));
		mv.Close("");
		idle();

		GLAgreementWebView.createAgreementWebView(a, root, null, FunteroMain.mInstance, null, S + "terms").loadUrl(S + "terms", true);
		assertEquals(S + "terms", shown((WebView) a.findViewById(FunteroMain.getResId("id", "agreement_webview"))));
	}

	@Test
	public void viewsClosedAndLaunchedAgainUseTheNewLayout() throws Exception {
		startMain();
		FunteroMain.mGofMgr.createCustomViewJNI("urls", 6, S + "a|" + S + "b", true, 0, 0, 0, 0, 0, 0);
		GLMonWebView mon = handed(1);
		mon.notShown.performClick();
		FunteroMain.mGofMgr.closeCustomWebObjectJNI(mon);
		idle();
		// A view closed by the engine is loaded again: its not-today check starts out invisible in
		// the new layout.
		mon.loadUrl(0);
		assertEquals(View.INVISIBLE, a.findViewById(FunteroMain.getResId("id", "check_image_mon")).getVisibility());
		mon.closeBtn.performClick();
		assertEquals(S + "b", shown(mon.wv));
		// No entry for a is stored, so the notShown click made before the engine close left no
		// record.
		assertFalse(a.getSharedPreferences("WebviewUrlInfo", 0).contains(S + "a"));
		mon.Close("");
		idle();

		FunteroMain.mGofMgr.createCustomViewJNI("my_multiwebview", 9, S + "a|" + S + "b|" + S + "c", true, 0, 0, 0, 0, 0, 0);
		GLMultiWebView mv = handed(2);
		FunteroMain.mGofMgr.closeCustomWebObjectJNI(mv);
		idle();
		// Relaunched with its own currentViewSetting: index 1 reads 2 / 3, and view_page_layout
		// holds the five children the test expects.
		mv.loadUrl(1, mv.currentViewSetting);
		assertEquals("2 / 3", ((TextView) a.findViewById(FunteroMain.getResId("id", "txt_page"))).getText().toString());
		assertEquals(5, ((ViewGroup) a.findViewById(FunteroMain.getResId("id", "view_page_layout"))).getChildCount());
		mv.notShown.performClick();
		assertEquals(View.VISIBLE, a.findViewById(FunteroMain.getResId("id", "check_image")).getVisibility());
	}

	@Test
	public void noticeJumpFromTheBridgeRunsOnTheUiThreadForTheAppsOwnSite() throws Exception {
		startMain();
		FunteroMain.mGofMgr.createCustomViewJNI("urls", 6, S + "a|" + S + "b", true, 0, 0, 0, 0, 0, 0);
		GLMonWebView mon = handed(1);
		// The bridge call runs on another thread; join waits only for the call to return, not for
		// the jump.
		Thread bridge = new Thread(() -> mon.jsCallAppMethod("noticeJump", "1"));
		bridge.start();
		bridge.join();
		// Right after the join the page is still a, so the jump was posted to the main thread
		// rather than run on the bridge thread.
		assertEquals(S + "a", shown(mon.wv));
		idle();
		assertEquals(S + "b", shown(mon.wv));
		// a page of another site that the user reached does not reach the app
		shadowOf(mon.wv).getWebViewClient().onPageStarted(mon.wv, "http://www.example.invalid/", null);
		mon.jsCallAppMethod("noticeJump", "0");
		idle();
		assertEquals(S + "b", shown(mon.wv));

		// The same checks for the multi view; handed(2) since the first handover is still
		// recorded.
		FunteroMain.mGofMgr.createCustomViewJNI("my_multiwebview", 9, S + "a|" + S + "b", true, 0, 0, 0, 0, 0, 0);
		GLMultiWebView mv = handed(2);
		bridge = new Thread(() -> mv.jsCallAppMethod("noticeJump", "1"));
		bridge.start();
		bridge.join();
		assertEquals(S + "a", shown(mv.wv));
		idle();
		assertEquals(S + "b", shown(mv.wv));
		shadowOf(mv.wv).getWebViewClient().onPageStarted(mv.wv, "http://www.example.invalid/", null);
		mv.jsCallAppMethod("noticeJump", "0");
		idle();
		assertEquals(S + "b", shown(mv.wv));
	}
}
