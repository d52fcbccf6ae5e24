/*
 * Tests how push registration and push intents reach the engine, depending on whether its
 * framework is running. The first test shows the token stored at start, with changedDeviceToken
 * sent only for a registration made after startFramework. The second feeds intents carrying the
 * gofpush flag, a command number and data. Command 4 queues its data as a message and raises the
 * count passed in NotifyGCMExist, while command 3 opens its data as a URL without telling the
 * engine.
 */
package com.dalritra.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.hwal_kakao.FunterStartupActivity;
import com.dalritra.social.base.SocialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String ID = "com.dalritra.hwal_kakao:123456789012";

	/** Bounded wait for the background registration: until the engine record holds n calls of method. */
	private static void waitForCalls(String method, int n) throws InterruptedException {
		// A bounded wait with no assert: it gives up after about 5 s and leaves the count check to
		// the caller.
		for (int i = 0; i < 500 && EngineCalls.named(method).size() < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void waitForToken() throws InterruptedException {
		// Polls only the token, without idling the looper, at most 500 times 10 ms.
		for (int i = 0; i < 500 && FunteroMain.mInstance.getDeviceToken().isEmpty(); i++)
			Thread.sleep(10);
	}

	private static void startFramework() {
		// Creating the GL surface and sizing it to 480x800 starts the framework; push notices held
		// back until now are sent after this.
		FunteroMain.mGofMgr.CreateGLSurface(true);
		FunteroMain.mGofMgr.GetGLRenderer().onSurfaceChanged(null, 480, 800);
	}

	private static Intent push(int cmd, String data) {
		return new Intent().putExtra("gofpush", true).putExtra("fttcmd", cmd).putExtra("fttdata", data);
	}

	@Test
	public void startRegistersStoresAndTellsFrameworkOnceItRuns() throws InterruptedException {
		Activity act = TestApp.create().get();
		waitForToken();
		assertEquals(ID, FunteroMain.mInstance.getDeviceToken());
		assertEquals(0, EngineCalls.named("changedDeviceToken").size());

		startFramework();
		// Clearing the stored id empties the token, so startGCM has to register again, and with
		// the framework up the new token reaches the engine exactly once.
		GcmManager.getInstance().clearRegistrationId(act);
		assertEquals("", FunteroMain.mInstance.getDeviceToken());
		GcmManager.getInstance().startGCM();
		waitForCalls("changedDeviceToken", 1);
		assertEquals(1, EngineCalls.named("changedDeviceToken").size());
		assertEquals(ID, FunteroMain.mInstance.getDeviceToken());
	}

	@Test
	public void pushIntentsOpenUrlOrQueueMessageForEngine() {
		TestApp.reset();
		ActivityController<FunterStartupActivity> c =
				Robolectric.buildActivity(FunterStartupActivity.class, push(4, "{\"msg\":\"hi\"}")).create();
		// Created from a command 4 push before the framework runs, the activity sends nothing yet;
		// startFramework then reports one pending message.
		assertEquals(0, EngineCalls.named("NotifyGCMExist").size());
		startFramework();
		assertEquals(1, EngineCalls.last("NotifyGCMExist").args[0]);
		assertEquals(0, SocialManager.getCurrentPlatform().getIntentReason());

		// A second command 4 push raises the count to 2, and popping returns the first message,
		// hi, so the oldest comes out first.
		c.newIntent(push(4, "{\"msg\":\"again\"}"));
		assertEquals(2, EngineCalls.last("NotifyGCMExist").args[0]);
		assertEquals("{\"msg\":\"hi\"}", FunteroMain.mGofMgr.PopPushMessage());

		// Command 3 starts an ACTION_VIEW activity for its URL and sends no new NotifyGCMExist;
		// the null from the second getNextStartedActivity shows exactly one activity was started.
		c.newIntent(push(3, "http://127.0.0.1:18080/event"));
		Intent view = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:18080/event"), view.getData());
		assertEquals(2, EngineCalls.named("NotifyGCMExist").size());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
