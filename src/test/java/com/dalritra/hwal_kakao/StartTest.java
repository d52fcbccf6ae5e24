/*
 * Runs FunterStartupActivity from creation through the update splash to the engine, against a
 * GameServer started afresh for each test, and reuses FunterStartupRun's helpers for replies,
 * waiting and lifecycle steps. Each test fills the server's replies before the splash starts. It
 * then checks the outcome in the engine calls picked out by engine(), in files under the app's
 * files directory through doc(), and in stored settings through prefs(). The paths covered are an
 * empty update, a file patch and a later delete, the update error codes, suspend and resume
 * nesting, the keyguard wait, restart and destroy.
 */
package com.dalritra.hwal_kakao;

import static com.dalritra.hwal_kakao.FunterStartupRun.back;
import static com.dalritra.hwal_kakao.FunterStartupRun.base;
import static com.dalritra.hwal_kakao.FunterStartupRun.bytes;
import static com.dalritra.hwal_kakao.FunterStartupRun.click;
import static com.dalritra.hwal_kakao.FunterStartupRun.entry;
import static com.dalritra.hwal_kakao.FunterStartupRun.gl;
import static com.dalritra.hwal_kakao.FunterStartupRun.putQuit;
import static com.dalritra.hwal_kakao.FunterStartupRun.putUpdate;
import static com.dalritra.hwal_kakao.FunterStartupRun.splash;
import static com.dalritra.hwal_kakao.FunterStartupRun.udwFinished;
import static com.dalritra.hwal_kakao.FunterStartupRun.waitFor;
import static com.dalritra.hwal_kakao.FunterStartupRun.waitForDialog;
import static com.dalritra.hwal_kakao.FunterStartupRun.waitForQuitBanner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.localizer.Localizer;
import com.dalritra.module.udw.SplashActivity;
import com.dalritra.util.FttImageCacheManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import engine.EngineCalls;
import server.GameServer;
import testsupport.TestApp;

/** The start: FunterStartupActivity through the update splash (against the servers' stand-in) to the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	GameServer server;
	ActivityController<FunterStartupActivity> main;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
	}

	/** A fresh program up to its splash. */
	ActivityController<SplashActivity> startSplash() {
		// Kept in the field so that back(), pause and the later checks act on this same activity
		// controller.
		main = TestApp.create();
		return splash(main);
	}

	/** A fresh program through a splash that has nothing to update, to the running framework. */
	void startToFramework() throws Exception {
		// Code 0 with fileset 0 and no entries: the check finds nothing to update, so no popup
		// needs answering.
		putUpdate(server, 0, 0);
		ActivityController<SplashActivity> s = startSplash();
		// The update request runs off the main thread; waitFor keeps idling the main looper until
		// the splash ends or 20 s pass.
		waitFor("splash finished", () -> s.get().isFinishing());
		back(main, s);
		gl(1);
	}

	static List<String> engine(String... methods) {
		List<String> out = new ArrayList<String>();
		// Drops a leading word-and-dot prefix from the call's text, if there is one, so the
		// expected strings start with the method name.
		for (EngineCalls.Call c : EngineCalls.all())
			if (Arrays.asList(methods).contains(c.method))
				out.add(c.toString().replaceFirst("^\\w+\\.", ""));
		return out;
	}

	static File doc(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void nothingToUpdateReachesStartFrameworkThroughReadyMainViewAndRenderer() throws Exception {
		startToFramework();

		// Only the update check is requested, because with code 0 no patch list is fetched;
		// market=12 matches what UdwRulesTest expects from getUdw2StoreID for store_google.
		assertEquals(Arrays.asList("GET /1/updatechecker.aspx?ssn=1&bundleid=com.dalritra.hwal_kakao&market=12"
				+ "&version=1.0.0&filesetno=0"), server.requests());
		// Each splash report is "code message": here 0 with the server's address, which then
		// becomes Localizer's server IP.
		assertEquals(Arrays.asList("0 " + base()), udwFinished);
		assertEquals(base(), Localizer.getServerIP());
		View gl = FunteroMain.mGofMgr.GetGLSurface();
		ViewGroup content = main.get().findViewById(android.R.id.content);
		// The GL view sits as the first child inside the content view's first child.
		assertSame(gl, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertTrue(gl.getWidth() > 0 && gl.getHeight() > 0);
		// the GL view's size; no fl_allow_hd_display in res/, so HD is suppressed
		assertEquals(Arrays.asList("InitJNI()", "CacheJNI()",
				"StartFramework(" + gl.getWidth() + ", " + gl.getHeight() + ", true)", "runLoop(0, null)"),
				engine("InitJNI", "CacheJNI", "StartFramework", "runLoop"));
	}

	@Test
	public void updateLeavesFilesAndFileSetNumberAndADeleteEntryRemovesOneFile() throws Exception {
		byte[] a = bytes(300, 1), b = bytes(700, 2);
		putUpdate(server, 3, 7, entry(server, "a.dat", a, ""), entry(server, "b.dat", b, ""));
		ActivityController<SplashActivity> s = startSplash();
		// Confirms the download popup; the splash then fetches both files and checks their hash
		// and size.
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("splash finished", () -> s.get().isFinishing());

		assertEquals(Arrays.asList("0 " + base()), udwFinished);
		// The files land under en/, matching the _en suffix of the stored setting keys.
		assertArrayEquals(a, Files.readAllBytes(doc("en/a.dat").toPath()));
		assertArrayEquals(b, Files.readAllBytes(doc("en/b.dat").toPath()));
		assertEquals(7, prefs("appVersion").getInt("fileSetVersion_en", 0));
		assertEquals(2, prefs("DownloadFileList_en").getInt("listSize", 0));

		// next start: fileset 8 deletes the first of the two files
		putUpdate(server, 3, 8, entry(server, "a.dat", a, "delete"), entry(server, "b.dat", b, ""));
		// This start is waited on without confirming any popup; its delete entry removes a.dat
		// while b.dat stays.
		ActivityController<SplashActivity> s2 = startSplash();
		waitFor("second splash finished", () -> s2.get().isFinishing());

		assertEquals(Arrays.asList("0 " + base()), udwFinished);
		assertFalse(doc("en/a.dat").exists());
		assertTrue(doc("en/b.dat").exists());
		assertEquals(8, prefs("appVersion").getInt("fileSetVersion_en", 0));
		assertEquals(1, prefs("DownloadFileList_en").getInt("listSize", 0));
		// The one remaining entry is stored at index 0 with its leading slash.
		assertEquals("/en/b.dat", prefs("DownloadFileList_en").getString("fileName_0", null));
	}

	@Test
	public void updateErrorsShowTheirDialogAndEndWithMinusOne() throws Exception {
		// code 1: the server is in maintenance; the dialog shows the server's message
		putUpdate(server, 1, 0);
		startSplash();
		AlertDialog d = waitForDialog();
		// The check reply's Msg is "msg " plus the code.
		assertEquals("msg 1", shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// splash() clears udwFinished on each start, so this list holds only this start's report:
		// -1 with an empty message.
		assertEquals(Arrays.asList("-1 "), udwFinished);
		assertTrue(main.get().isFinishing());

		// code 2: a new version in the store; the button opens the store url
		putUpdate(server, 2, 0);
		ActivityController<SplashActivity> s = startSplash();
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("-1 "), udwFinished);
		// The store URL is the reply's Url field, here base(), sent as the data of the started
		// view intent.
		assertEquals(Uri.parse(base()), shadowOf(s.get()).getNextStartedActivity().getData());
		assertTrue(s.get().isFinishing());

		// a file patch whose download the user declines: reported once, no further dialog
		putUpdate(server, 3, 1, entry(server, "a.dat", bytes(10, 3), ""));
		startSplash();
		AlertDialog popup = waitForDialog();
		click(popup, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("-1 "), udwFinished);
		// The same dialog is still the latest, so declining shows nothing further.
		assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void suspendAndResumeNestAndReachTheEngine() throws Exception {
		startToFramework();
		GofManager gof = FunteroMain.mGofMgr;
		// Clears the startup calls so that only this sequence's calls are compared.
		EngineCalls.clear();

		// Expected mapping: this pause gives SuspendFramework(0), while the nested suspend and the
		// frame give nothing; the first resume(false) and main.resume then each give
		// ResumeFramework(0, 0, 0).
		main.pause();
		gof.suspend(false);
		gof.GetGLRenderer().onDrawFrame(null);
		gof.resume(false);
		main.resume();
		// Both suspends are already matched, and the expected list has no call for this extra
		// resume.
		gof.resume(false);
		main.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base())));
		// This pause follows startActivity, so it suspends with 1, and the matching resume passes
		// 1 as its first argument.
		main.pause();
		main.resume();

		// only the first suspend reaches the engine (hard mode, as set at create; soft for another activity),
		// every counted resume does, and no frame runs while suspended
		assertEquals(Arrays.asList("SuspendFramework(0)", "ResumeFramework(0, 0, 0)", "ResumeFramework(0, 0, 0)",
				"SuspendFramework(1)", "ResumeFramework(1, 0, 0)"),
				engine("SuspendFramework", "ResumeFramework", "runLoop"));
	}

	@Test
	public void keyguardWaitResumesOnlyOnUnlock() throws Exception {
		putUpdate(server, 0, 0);
		main = TestApp.create();
		KeyguardManager km = (KeyguardManager) main.get().getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode stands for a locked screen: the splash keeps its logo up and sends
		// no request while it lasts.
		shadowOf(km).setinRestrictedInputMode(true);
		ActivityController<SplashActivity> s = splash(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, s.get().findViewById(R.id.line_logo).getVisibility());
		assertTrue(server.requests().isEmpty());

		shadowOf(km).setinRestrictedInputMode(false);
		// After the lock is cleared, the ACTION_USER_PRESENT broadcast lets the splash go on to
		// its update check.
		s.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitFor("splash finished", () -> s.get().isFinishing());
		assertEquals(Arrays.asList("0 " + base()), udwFinished);
	}

	@Test
	public void restartAppRecreatesTheActivity() throws Exception {
		// The quit info must be served so that the back press opens a quit dialog with a banner,
		// which the test then dismisses.
		putQuit(server);
		startToFramework();
		main.get().onBackPressed();
		waitForQuitBanner().dismiss();
		FunteroMain before = FunteroMain.mInstance;
		FunterStartupActivity activity = main.get();

		before.restartApp();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(activity, main.get());
		assertNotSame(before, FunteroMain.mInstance);
		assertEquals(Arrays.asList("destroyApp()", "ReleaseJNI()"), engine("destroyApp", "ReleaseJNI"));
		// Unlike destroy, restarting does not kill the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// the banner cached before the restart is loaded again, and the new activity shows the splash again
		assertNotNull(FttImageCacheManager.getInstance().GetBitmap("banner"));
		assertEquals(SplashActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void destroyStopsTheFrameworkAndShutsTheImageCacheDown() throws Exception {
		putQuit(server);
		startToFramework();
		main.get().onBackPressed();
		waitForQuitBanner().dismiss();

		main.pause().stop().destroy();

		assertEquals(Arrays.asList("destroyApp()", "ReleaseJNI()"), engine("destroyApp", "ReleaseJNI"));
		// Both references to the manager are cleared on destroy.
		assertNull(GofManager.getInstance());
		assertNull(FunteroMain.mGofMgr);
		// The cache's URL list is saved as "banner;" and the banner image stays in the files
		// directory; the restart test reloads the banner from this cache.
		assertEquals("banner;", prefs("ImageCache").getString("ImageCacheUrls", null));
		assertTrue(doc("banner.png").exists());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
