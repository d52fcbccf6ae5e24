/*
 * Drives the activity's in-app purchase calls and checks, through the recorded EngineCalls, what
 * the engine is told: store event codes, verify info, and the unprocessed transactions kept across
 * store starts. Most tests begin from storeReady, which sets the store up, runs the main looper
 * and clears the recorded calls so that setup traffic stays out of events(). The failed-setup test
 * instead replaces mHelper before the first IAP_InitStore. Store callbacks arrive through the main
 * looper, so each step that expects an event runs idle() before asserting.
 */
package com.dalritra.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The developerPayload T100 is the transaction id given to IAP_Purchase, and the stored
	 * transaction's keys below are built from it, for example tid-T100.
	 */
	private static final String JSON = "{\"orderId\":\"o1\",\"productId\":\"gem_100\",\"purchaseTime\":1,"
			+ "\"purchaseState\":0,\"developerPayload\":\"T100\",\"purchaseToken\":\"tok1\"}";

	private static void idle() {
		// Runs everything queued on the main looper; without it, posted store callbacks would not
		// yet have reached the engine.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The events handed to the engine, each as its code, or "code:message" when one came along. */
	private static List<String> events() {
		List<String> out = new ArrayList<String>();
		// Keeps the recorded order and skips every other engine method, so tests can compare whole
		// sequences such as [1, 3].
		for (EngineCalls.Call c : EngineCalls.all()) {
			if (c.method.equals("setStoreKitEvent"))
				out.add("" + c.args[0]);
			else if (c.method.equals("setStoreKitEventWithMsg"))
				out.add(c.args[0] + ":" + c.args[1]);
		}
		return out;
	}

	private static GoogleActivity storeReady() {
		GoogleActivity act = TestApp.create().get();
		act.IAP_InitStore();
		idle();
		EngineCalls.clear();
		return act;
	}

	@Test
	public void paidPurchaseReachesEngineIsStoredConsumedAndHandedOver() {
		GoogleActivity act = storeReady();
		act.IAP_Purchase("T100", "gem_100", "google");
		// True because a purchase flow is waiting; it is completed as paid with this record and
		// signature.
		assertTrue(act.mHelper.completePendingPurchase(JSON, "sig1"));
		idle();
		assertEquals(Arrays.asList("1", "3"), events());
		EngineCalls.Call v = EngineCalls.last("gotVerifyInfo");
		assertEquals(JSON, v.args[0]);
		assertEquals("sig1", v.args[1]);
		// The paid purchase is not yet an unprocessed transaction; it becomes one only when the
		// next store start finds it owned.
		assertFalse(act.IAP_ExistUnprocessedTransaction());

		// the next store start finds the owned purchase: stored under its payload and consumed
		act.IAP_InitStore();
		idle();
		EngineCalls.clear();
		assertTrue(act.IAP_ExistUnprocessedTransaction());
		List<String> handed = new ArrayList<String>();
		for (EngineCalls.Call c : EngineCalls.named("RetrieveIapUnprocessedTransaction"))
			handed.add(c.args[0] + "=" + c.args[1]);
		// Four key=value pairs for one transaction; this check does not fix their order, hence the
		// size check plus containsAll.
		assertEquals(4, handed.size());
		assertTrue(handed.containsAll(Arrays.asList("tid-T100=T100", "sd-T100=" + JSON, "sig-T100=sig1", "proid-T100=gem_100")));
		act.IAP_RemoveUnprocessedTransaction("T100");
		assertFalse(act.IAP_ExistUnprocessedTransaction());
		// consumed: a further start finds nothing owned, and consuming it again fails (5)
		act.IAP_InitStore();
		idle();
		assertFalse(act.IAP_ExistUnprocessedTransaction());
		EngineCalls.clear();
		act.IAP_Consume(JSON, "sig1");
		idle();
		assertEquals(Arrays.asList("5:The purchase failed. : 5"), events());
	}

	@Test
	public void unpaidByDefaultAndOneFlowAtATime() {
		GoogleActivity act = storeReady();
		act.IAP_Purchase("T1", "gem_100", "google");
		// Both calls come while the first flow is still pending, so neither starts a flow nor adds
		// an event.
		act.IAP_Purchase("T2", "gem_100", "google");
		act.IAP_Purchase(false, "T3", "gem_100", "Gem", 100, "google");
		idle();
		// only the first flow started; the stand-in ended it unpaid (user cancelled)
		assertEquals(Arrays.asList("1", "4"), events());
		// False: the one flow has already ended, so there is no pending purchase to complete.
		assertFalse(act.mHelper.completePendingPurchase(JSON, "sig1"));
		assertFalse(act.IAP_ExistUnprocessedTransaction());
	}

	@Test
	public void agreeDialogShowsItemAndPriceAndDeclineReports4() {
		GoogleActivity act = storeReady();
		act.IAP_Purchase(true, "T1", "gem_100", "Gem Pack", 1250, "google");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(dlg).getMessage().toString();
		assertTrue(msg, msg.contains("'Gem Pack'") && msg.contains("1250"));
		// Declining before any flow starts gives 4 alone, with no 1.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("4"), events());

		EngineCalls.clear();
		act.IAP_Purchase(true, "T2", "gem_100", "Gem Pack", 1250, "google");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("1", "4"), events());
	}

	@Test
	public void failedSetupShowsDialogAndPurchasesReport1032() {
		GoogleActivity act = TestApp.create().get();
		// Setup fails synchronously with response 3, so no purchase can start afterwards.
		act.mHelper = new IabHelper(act) {
			@Override
			public void startSetup(OnIabSetupFinishedListener l) {
				l.onIabSetupFinished(new IabResult(3, "Billing unavailable"));
			}
		};
		act.IAP_InitStore();
		idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("The store could not be started.", shadowOf(dlg).getMessage().toString());
		act.IAP_Purchase("T1", "gem_100", "google");
		act.IAP_Purchase(false, "T2", "gem_100", "Gem", 100, "google");
		// The three-argument purchase reports 1032 with a message, while the six-argument one
		// reports the code only.
		assertEquals(Arrays.asList("1032:The store service is not available. : 1032", "1032"), events());
	}
}
