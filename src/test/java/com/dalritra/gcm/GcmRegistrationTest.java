/*
 * Checks that the id from background registration is tied to the app's version code. After one
 * start the token is the test id; raising the version code to 2 makes getDeviceToken return an
 * empty string and also blanks the stored xx_gcmid. The next start registers again and stores 2
 * under xx_gcmvc.
 */
package com.dalritra.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.dalritra.funtero.FunteroMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {
	private static final String REG_ID = "com.dalritra.hwal_kakao:123456789012";

	/** A fresh start registers in the background (AsyncTask); waits till that task is done. */
	private Activity start() throws Exception {
		Activity activity = TestApp.create().get();
		// AsyncTask's serial executor runs tasks one at a time in order, so once this empty task
		// completes, the registration queued before it is done; a wait past 10 s throws
		// TimeoutException.
		FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(barrier);
		barrier.get(10, TimeUnit.SECONDS);
		return activity;
	}

	@Test
	public void registrationIdIsKeptPerVersionCode() throws Exception {
		Activity activity = start();
		assertEquals(REG_ID, FunteroMain.mInstance.getDeviceToken());

		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.setLongVersionCode(2);
		assertEquals("", FunteroMain.mInstance.getDeviceToken());
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		assertEquals("", prefs.getString("xx_gcmid", null));

		// the next start registers again for the new version
		start();
		assertEquals(REG_ID, FunteroMain.mInstance.getDeviceToken());
		assertEquals(2, prefs.getInt("xx_gcmvc", 0));
	}
}
