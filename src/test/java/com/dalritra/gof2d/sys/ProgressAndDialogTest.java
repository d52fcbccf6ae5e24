/*
 * Tests the manager's system-facing helpers under Robolectric: progress and indicator dialogs,
 * GofDialog results, the quit dialog, browser, mail, dial and shortcut intents, URL helpers, push
 * message queuing and the HD suppress check. start and idle are shared setup that the web view and
 * text field tests import. start brings FunteroMain up to its GL view, and idle drains the main
 * looper, which most checks need because the code under test posts its UI work. Engine calls are
 * read back through EngineCalls. The HD test builds its own manager on a test activity whose
 * resources answer only two setting names.
 */
package com.dalritra.gof2d.sys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.utils.GofDialog;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.hwal_kakao.FunterStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ProgressAndDialogTest {
	/**
	 * The program up to its main view: the update splash reports its end (OnUDWFinished), the
	 * activity comes back (readyMainView puts the GL view up); ready = the GL host's surface call
	 * (AppViewCreated -> readyFramework). Shared by the other gof2d tests.
	 */
	public static GofManager start(boolean ready) {
		// Creates the test app and makes its activity visible. This must come first, because the
		// calls below go through FunteroMain's static instance and manager.
		TestApp.create().visible();
		FunteroMain.mInstance.OnUDWFinished(0, "http://127.0.0.1:18080");
		FunteroMain.mInstance.onResume();
		// Sizing the surface to 480x800 is what marks the engine ready. With ready false the
		// manager stays before that point, which the push test relies on.
		if (ready)
			FunteroMain.mGofMgr.GetGLRenderer().onSurfaceChanged(null, 480, 800);
		// Runs the tasks the startup posted, so callers get a manager whose views are already up.
		idle();
		return FunteroMain.mGofMgr;
	}

	public static void idle() {
		// Runs every task now queued on the main looper. Callers use it after any call that posts
		// dialog, view or engine work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int dimBehind(Dialog d) {
		// Non-zero only when the window dims what is behind it.
		return d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	}

	@Test
	public void progressShowsOnUiThreadAndCancelHandsLparamBack() throws Exception {
		final GofManager m = start(true);
		// The engine thread's call only posts the dialog, so right after join nothing is shown
		// until idle runs the main looper.
		Thread engine = new Thread(() -> m.showLoadingJNI("Title", "Loading", true, 7));
		engine.start();
		engine.join();
		assertNull(ShadowDialog.getLatestDialog());
		idle();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading", shadowOf(loading).getMessage());
		// Back cancels the cancelable dialog and hands its last argument, 7, to the engine's
		// onProgressCanceled.
		loading.onBackPressed();
		idle();
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList(7), Arrays.asList(EngineCalls.last("onProgressCanceled").args));

		// First argument false: the indicator does not dim what is behind it. Its last argument,
		// 9, is what its cancel reports.
		m.showIndicatorJNI(false, true, 9);
		Dialog indicator = ShadowDialog.getLatestDialog();
		assertEquals(0, dimBehind(indicator));
		indicator.onBackPressed();
		idle();
		assertEquals(9, EngineCalls.last("onProgressCanceled").args[0]);

		// not cancelable: back leaves them up, only the hide calls close them
		m.showLoadingJNI("Title", "Loading", false, 1);
		ProgressDialog l2 = (ProgressDialog) ShadowDialog.getLatestDialog();
		m.showIndicatorJNI(true, false, 2);
		Dialog i2 = ShadowDialog.getLatestDialog();
		assertNotEquals(0, dimBehind(i2));
		// Neither dialog is cancelable, so back leaves both up and no cancel reaches the engine.
		l2.onBackPressed();
		i2.onBackPressed();
		idle();
		assertTrue(l2.isShowing() && i2.isShowing());
		// Each hide call closes only its own kind: hiding the loading dialog leaves the indicator
		// showing.
		m.hideLoadingJNI();
		assertFalse(l2.isShowing());
		assertTrue(i2.isShowing());
		m.hideIndicatorJNI();
		assertFalse(i2.isShowing());

		m.showLoadingJNI("Title", "Loading", false, 3);
		l2 = (ProgressDialog) ShadowDialog.getLatestDialog();
		m.showIndicatorJNI(true, false, 4);
		i2 = ShadowDialog.getLatestDialog();
		// hideProgressAll closes both at once, and closing by hide reports no cancel, so the count
		// stays at the two back cancels above.
		m.hideProgressAll();
		assertFalse(l2.isShowing() || i2.isShowing());
		assertEquals(2, EngineCalls.named("onProgressCanceled").size());
	}

	@Test
	public void gofDialogReportsOneResult() {
		GofManager m = start(true);
		final List<Object> got = new ArrayList<Object>();
		// Records each result as its type followed by its argument, so one result adds two
		// entries.
		GofDialog.IResultListener l = (type, arg) -> {
			got.add(type);
			got.add(arg);
		};
		// OK only, built with no context (the manager's activity): back does not close it
		GofDialog d = new GofDialog(null, "T", "M", l);
		d.setCallbackParam("p");
		d.show();
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, a.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		a.onBackPressed();
		assertTrue(a.isShowing());
		// The positive button reports RESULT_OK with the param set by setCallbackParam.
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.isShowing());
		assertEquals(Arrays.asList(GofDialog.RESULT_OK, "p"), got);

		// Both button orders are built with the same labels, and in each Sure is the positive and
		// Nope the negative button. The negative click reports RESULT_CANCEL with a null argument,
		// since no param was set.
		for (int type : new int[] { GofDialog.RESULT_TYPE_OK_CANCEL, GofDialog.RESULT_TYPE_CANCEL_OK }) {
			got.clear();
			new GofDialog(m.GetActivity(), "T", "M", type, "Sure", "Nope", l).show();
			a = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Sure", a.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Nope", a.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			a.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(Arrays.asList(GofDialog.RESULT_CANCEL, null), got);
		}

		// closed without a button: cancel, and nothing after it
		got.clear();
		d = new GofDialog(m.GetActivity(), l);
		d.show(GofDialog.RESULT_TYPE_OK_CANCEL, "Sure", "Nope");
		a = ShadowAlertDialog.getLatestAlertDialog();
		// Back closes this OK/Cancel dialog as a cancel. The later direct positive click must add
		// nothing, so only one result is ever reported.
		a.onBackPressed();
		idle();
		d.onClick(a, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(GofDialog.RESULT_CANCEL, null), got);
	}

	@Test
	public void quitDialogOkFinishesCancelKeeps() {
		GofManager m = start(true);
		Activity act = m.GetActivity();
		m.askQuitApp("Quit", "Leave?");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", shadowOf(a).getTitle().toString());
		assertEquals("Leave?", shadowOf(a).getMessage().toString());
		assertEquals("OK", a.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", a.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Back does not close the quit dialog, and Cancel closes it without finishing the
		// activity.
		a.onBackPressed();
		assertTrue(a.isShowing());
		a.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isShowing());
		assertFalse(act.isFinishing());

		// A null title is shown as empty, and OK finishes the activity.
		GofManagerBase.showQuitDialog(act, null, "Leave?");
		a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", shadowOf(a).getTitle().toString());
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void browserMailCallAndShortcut() {
		GofManager m = start(true);
		Activity act = m.GetActivity();
		m.openUrlWithBrowser("http://127.0.0.1:18080/event");
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18080/event", view.getDataString());
		// With activity checking on, starting an intent that nothing handles throws. The unknown
		// scheme therefore starts no activity and shows the toast instead; checking is turned off
		// again for the rest of the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		m.openUrlWithBrowser("gofnone://x");
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals("해당 어플리케이션이 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// The MAILTO prefix is matched regardless of case and stripped. The send intent is wrapped
		// in a chooser carrying the address, subject and body.
		GofUtil.SendMail(act, "MAILTO:cs@example.invalid", "Sub", "Body");
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "cs@example.invalid" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sub", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

		// A bare number gets the tel: prefix, and an upper-case TEL: prefix comes out as tel:,
		// both in a dial intent.
		GofUtil.MakeCall(act, "0212345678");
		assertEquals("tel:0212345678", shadowOf(act).getNextStartedActivity().getDataString());
		GofUtil.MakeCall(act, "TEL:0212345678");
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// The shortcut is broadcast to the launcher with the app's name, a launch intent for the
		// startup activity, and the drawable named by the argument in the app's package.
		GofUtil.MakeShortcut(act, "ci0");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("hwal_kakao", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(FunterStartupActivity.class.getName(), launch.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.dalritra.hwal_kakao:drawable/ci0", icon.resourceName);
	}

	@Test
	public void urlEncodingAndQueryParsing() {
		// the URL's structure stays; text a URL can't carry raw is encoded, an ASCII URL comes back as given
		assertEquals("http://127.0.0.1:18080/a%20b?q=%ED%95%9C#top", GofUtil.urlencode("http://127.0.0.1:18080/a b?q=한#top"));
		assertEquals("HTTPS://x/y?a=%20&m=mailto:a@b", GofUtil.urlencode("HTTPS://x/y?a=%20&m=mailto:a@b"));
		// Worked case: + becomes a space and %-escapes are decoded, and a repeated key keeps its
		// last value (a=2). c with no =, d with an empty value and e with two = signs each leave
		// no entry.
		HashMap<String, String> q = GofUtil.ab_parseURLQueryString("a=1&b=%ED%95%9C+x&c&d=&e=f=g&a=2");
		HashMap<String, String> want = new HashMap<String, String>();
		want.put("a", "2");
		want.put("b", "한 x");
		assertEquals(want, q);
		// A null query gives an empty map rather than failing.
		assertTrue(GofUtil.ab_parseURLQueryString(null).isEmpty());
	}

	@Test
	public void pushMessagesQueueInOrderAndReachEngineOnceReady() {
		// Not ready: the surface has not been sized, so messages are only queued.
		GofManager m = start(false);
		m.onPushMessage("first");
		// Null and empty messages are dropped, so after the surface call the engine is told of 1
		// message, not 3.
		m.onPushMessage(null);
		m.onPushMessage("");
		assertNull(EngineCalls.last("NotifyGCMExist"));
		// Sizing the surface makes the engine ready and reports the queued count through
		// NotifyGCMExist.
		m.GetGLRenderer().onSurfaceChanged(null, 480, 800);
		assertEquals(1, EngineCalls.last("NotifyGCMExist").args[0]);
		m.onPushMessage("second");
		assertEquals(2, EngineCalls.last("NotifyGCMExist").args[0]);
		// Pop returns messages oldest first, and an empty string once the queue is empty.
		assertEquals("first", m.PopPushMessage());
		assertEquals("second", m.PopPushMessage());
		assertEquals("", m.PopPushMessage());
	}

	/** An activity whose strings add the two optional HD settings (null: not there). */
	static class HdActivity extends Activity {
		/**
		 * The two setting values the resources hand out; null leaves the matching name unresolved.
		 */
		final String allow, devices;

		HdActivity(String allow, String devices) {
			this.allow = allow;
			this.devices = devices;
		}

		@Override
		public String getPackageName() {
			return RuntimeEnvironment.getApplication().getPackageName();
		}

		@Override
		public Resources getResources() {
			Resources r = RuntimeEnvironment.getApplication().getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public int getIdentifier(String name, String type, String pkg) {
					if (name.equals(GofDefine.RESFIELD_ALLOW_HD_DISPLAY))
						return allow == null ? 0 : 1;
					return name.equals(GofDefine.RESFIELD_SUPPRESS_HD) && devices != null ? 2 : 0;
				}

				@Override
				public String getString(int id) {
					// Id 1 gives the allow value; any other id gives the device list.
					return id == 1 ? allow : devices;
				}
			};
		}
	}

	private static boolean suppress(String allow, String devices) {
		// Resets the app so each call builds a fresh manager on the test activity, with null as
		// the manager's second argument.
		TestApp.reset();
		return GofManager.createInstacne(new HdActivity(allow, devices), null).checkHDSuppress();
	}

	@Test
	public void hdSuppressedUnlessAllowedAndModelNotListed() {
		ShadowBuild.setModel("SHV-E300S");
		// Worked cases for model SHV-E300S: no allow value or a false one suppresses. An allow
		// value of true in any case ("TRUE", "True") stops suppression unless the device list
		// names the model, which is compared without case.
		assertTrue(suppress(null, "A;B"));
		assertTrue(suppress("false", null));
		assertTrue(suppress("TRUE", "A;shv-e300s"));
		assertFalse(suppress("true", "A;B"));
		assertFalse(suppress("true", ""));
		assertFalse(suppress("True", null));
	}
}
