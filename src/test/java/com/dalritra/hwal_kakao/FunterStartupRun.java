package com.dalritra.hwal_kakao;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.view.FunterSurfaceView;
import com.dalritra.gof2d.view.MyGLSurfaceView;
import com.dalritra.module.udw.IUDWListener;
import com.dalritra.module.udw.SplashActivity;
import com.dalritra.module.udw.UDWService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import engine.EngineCalls;
import server.GameServer;
import testsupport.TestApp;

/**
 * The start run (not a test: surefire's patterns leave it out). The program starts as Android starts it, through
 * the update splash, which downloads a patch of two files from the servers' stand-in, to the running engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunterStartupRun {
	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start();
		step("server: check reply code 3 (file patch), patch list of fileset 7 with two files, the files, quit banner");
		// Reply code 3 and file set 7. An empty Opt means each file is downloaded, where "delete"
		// would remove it.
		putUpdate(server, 3, 7, entry(server, "a.dat", bytes(300, 1), ""), entry(server, "b.dat", bytes(700, 2), ""));
		putQuit(server);

		step("Android creates FunterStartupActivity");
		ActivityController<FunterStartupActivity> main = TestApp.create();
		step("resume -> doSplash -> UDWService.start() -> SplashActivity");
		ActivityController<SplashActivity> splash = splash(main);
		step("splash: update check and patch list; the download popup asks");
		AlertDialog popup = waitForDialog();
		shot(splash.get().getWindow().getDecorView(), "start-splash.png");
		step("popup: OK -> download, hash and size checks");
		click(popup, DialogInterface.BUTTON_POSITIVE);
		// The download runs on other threads. waitFor keeps the main looper moving until the
		// splash finishes itself.
		waitFor("splash finished", () -> splash.get().isFinishing());
		for (String r : server.requests())
			System.out.println("  server got: " + r);
		// The same folder is passed as the root, so printed paths are relative to the documents
		// folder.
		list(splash.get().getFilesDir(), splash.get().getFilesDir());
		step("back to the main activity -> readyMainView builds the GL view");
		back(main, splash);
		step("GL host: onSurfaceCreated, onSurfaceChanged with the GL view's size, three onDrawFrame");
		// Nothing drives a GL thread here, so the renderer's callbacks are called by hand.
		gl(3);
		step("pause and resume");
		main.pause();
		main.resume();
		step("back pressed -> quit dialog with the banner from the server");
		main.get().onBackPressed();
		Dialog quit = waitForQuitBanner();
		shot(quit.getWindow().getDecorView(), "start-quit-dialog.png");
		quit.dismiss();
		step("destroy");
		main.pause().stop().destroy();
		step("engine calls, in order:");
		EngineCalls.print(System.out);
	}

	// --- shared with StartTest ---

	static void step(String s) {
		System.out.println("== " + s);
	}

	/** The update server's address as the settings in res/ give it (the test list, since udw_use_test is true). */
	static String base() {
		// Index 0 of the test list. Every URL the program asks for, and every URL served, is built
		// on it.
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.udw_test_address_list)[0];
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + seed);
		return b;
	}

	/** Serves the file under /patch/ and gives its patch list entry: MD5 of the 8 bytes at the offset, size. */
	static String entry(GameServer s, String name, byte[] data, String opt) throws Exception {
		s.put("patch/" + name, data);
		// copyOfRange pads with zeros past the end, so data shorter than 12 bytes still gets a
		// hash.
		int off = 4;
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, off, off + 8));
		return "<Update IsDLL=\"false\" FileVersion=\"1\" FileName=\"" + name + "\" FileType=\"2\" Offset=\"" + off
				+ "\" FileSize=\"" + data.length + "\" TargetFilePath=\"" + base() + "/patch/" + name
				+ "\" HashValue=\"" + String.format("%032x", new BigInteger(1, md5)) + "\" Opt=\"" + opt + "\"/>";
	}

	/** The update check reply (JSON: Code, Msg, Url) and the patch list (XML: FTT FileSetNo, Update entries). */
	static void putUpdate(GameServer s, int code, int fileSetNo, String... entries) throws Exception {
		// Url comes back as the program's server address: it is the OnUDWFinished message for code
		// 0.
		s.put("1/updatechecker.aspx", "{\"Code\":" + code + ",\"Msg\":\"msg " + code + "\",\"Url\":\"" + base() + "\"}");
		s.put("AUW/SetAppInfo.aspx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FTT FileSetNo=\"" + fileSetNo + "\">"
				+ String.join("", entries) + "<ERRCODE>1</ERRCODE></FTT>");
	}

	/** The quit banner info (JSON: ImageURL, PageURL, LinkURL) and the banner image. */
	static void putQuit(GameServer s) throws Exception {
		// A plain colored PNG, so the quit dialog has a real image to decode.
		Bitmap b = Bitmap.createBitmap(474, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 90, 160));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		s.put("banner.png", png.toByteArray());
		s.put("quit", "{\"ImageURL\":\"" + base() + "/banner.png\",\"PageURL\":\"" + base() + "/page\",\"LinkURL\":\""
				+ base() + "/link\"}");
	}

	/** Bounded wait: runs the main looper until the condition holds (HTTP and AsyncTasks run on threads). */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// A 20 s bound, so a stalled download fails the run instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Worker threads post their results to the main looper. Idling runs them before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			// A short sleep gives the worker threads time between idles.
			Thread.sleep(5);
		}
	}

	/** What the splash reported to the program (OnUDWFinished code and message), in order. */
	static final List<String> udwFinished = new ArrayList<String>();

	/** The main activity resumes, which starts the splash; Android pauses it and brings the splash up. */
	static ActivityController<SplashActivity> splash(ActivityController<FunterStartupActivity> main) {
		main.start().resume().visible();
		// Static and shared between tests, so it is cleared for each start.
		udwFinished.clear();
		IUDWListener program = UDWService.getInstance().getUDWListener();
		// Wraps the program's listener: each result is recorded, then passed on unchanged so the
		// program still proceeds.
		UDWService.getInstance().setUDWListener((code, msg) -> {
			System.out.println("  OnUDWFinished(" + code + ", \"" + msg + "\")");
			udwFinished.add(code + " " + msg);
			program.OnUDWFinished(code, msg);
		});
		// Robolectric does not launch the started activity, so the intent the main activity sent
		// is built by hand.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pause before the splash is set up and stop after, the order Android uses when one
		// activity covers another.
		main.pause();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		main.stop();
		return splash;
	}

	/** The splash has finished: the main activity comes back, the splash goes. */
	static void back(ActivityController<FunterStartupActivity> main, ActivityController<SplashActivity> splash) {
		// The reverse order: splash paused, main restarted and resumed, then splash stopped and
		// destroyed.
		splash.pause();
		main.restart().resume();
		splash.stop().destroy();
	}

	/** The GL host's part on the renderer of the program's GL view; returns the renderer. */
	static FunterSurfaceView.Renderer gl(int frames) {
		// Runs the main looper 100 ms ahead, so posted layout work is done and the GL view has its
		// size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MyGLSurfaceView v = FunteroMain.mGofMgr.GetGLSurface();
		System.out.println("  GL view " + v.getWidth() + "x" + v.getHeight());
		FunterSurfaceView.Renderer r = v.GetRenderer();
		// The GL arguments are null, since there is no GL context.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, v.getWidth(), v.getHeight());
		for (int i = 0; i < frames; i++)
			r.onDrawFrame(null);
		return r;
	}

	static AlertDialog waitForDialog() throws InterruptedException {
		// getLatestAlertDialog is null before any dialog was made, hence the check.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog waitForQuitBanner() throws InterruptedException {
		waitFor("quit banner", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
				.findViewById(R.id.browse_image).getBackground() != null);
		return ShadowDialog.getLatestDialog();
	}

	static void shot(View v, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// At least 1 x 1, because createBitmap throws on a zero width or height, as a view not yet
		// laid out has.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File(System.getProperty("user.dir"), "target/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot " + v.getWidth() + "x" + v.getHeight() + ": " + f);
	}

	static void list(File root, File dir) {
		File[] files = dir.listFiles();
		// listFiles order is not specified; sorting keeps the printed list stable.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				list(root, f);
			else
				System.out.println("  documents: " + root.toPath().relativize(f.toPath()) + " (" + f.length() + " bytes)");
		}
	}
}
