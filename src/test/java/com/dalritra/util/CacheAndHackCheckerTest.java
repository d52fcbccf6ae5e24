/*
 * Tests two helpers against a freshly created app. One test covers FttImageCacheManager saving
 * used bitmaps on shutdown and reloading them on the next start. The other covers FttHackChecker
 * matching installed packages against its list, built-in or replaced. Packages are installed
 * through Robolectric's package manager shadow.
 */
package com.dalritra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import com.dalritra.hwal_kakao.FunterStartupActivity;

import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class CacheAndHackCheckerTest {
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // NATIVE's decodeFile needs java.io opened to Robolectric
	public void usedBitmapIsKeptAcrossShutDownAndLoad() {
		ActivityController<FunterStartupActivity> app = TestApp.create();
		// The directory the shutdown is expected to write each kept bitmap into, as its key plus
		// .png.
		File docs = app.get().getFilesDir();
		Bitmap used = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		used.eraseColor(Color.BLUE);
		FttImageCacheManager.getInstance().PutBitmap("banner_1", used);
		FttImageCacheManager.getInstance().PutBitmap("banner_2", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		// Reading banner_1 marks it as used; banner_2 is only stored, so it is not saved.
		FttImageCacheManager.getInstance().GetBitmap("banner_1");
		app.destroy(); // ShutDown: only a bitmap asked for since the start is saved
		assertTrue(new File(docs, "banner_1.png").exists());
		assertFalse(new File(docs, "banner_2.png").exists());

		// A second create resets the singletons, so banner_1 can now only come back from its saved
		// file.
		TestApp.create(); // LoadAllImageCache
		Bitmap kept = FttImageCacheManager.getInstance().GetBitmap("banner_1");
		assertEquals(8, kept.getWidth());
		assertEquals(6, kept.getHeight());
		// The centre pixel of the 8 by 6 image is checked with margins, not exact equality, so
		// small colour changes from saving and decoding do not fail the test.
		assertTrue(Color.blue(kept.getPixel(4, 3)) > 240 && Color.red(kept.getPixel(4, 3)) < 15);
	}

	@Test
	public void installedPackageFromTheListIsFound() {
		Activity activity = TestApp.create().get();
		FttHackChecker.resetHackPrograms();
		// The reset list must not match anything before a package is installed.
		assertFalse(FttHackChecker.hasInstalledHack(activity));
		install(activity, "cn.maocai.gamekiller");
		assertTrue(FttHackChecker.hasInstalledHack(activity));

		// a list of its own replaces the built-in one
		FttHackChecker.resetHackPrograms();
		FttHackChecker.addHackPrograms("com.example.speedhack");
		assertFalse(FttHackChecker.hasInstalledHack(activity));
		install(activity, "com.example.speedhack");
		assertTrue(FttHackChecker.hasInstalledHack(activity));
	}

	/**
	 * Registering a PackageInfo with the shadow package manager makes that package appear
	 * installed to the checker.
	 */
	private static void install(Activity activity, String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}
}
