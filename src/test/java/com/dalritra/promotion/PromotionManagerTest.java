/*
 * Checks that promotionManager forwards a reported action only to partners whose settings list it,
 * counting the first launches the Cashslide class records.
 */
package com.dalritra.promotion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import kr.co.cashslide.Cashslide;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest {
	@Test
	public void actionGoesOnlyToPartnersWhoseSettingsNameIt() {
		Cashslide.firstLaunches.clear();
		// the start reports AppCreated, then FirstStart and OnResume; cashslide's settings name only FirstStart
		TestApp.create().start().resume();
		assertEquals(Arrays.asList("cashslide-api-key"), Cashslide.firstLaunches);

		// Reporting AppCreated and OnResume again adds nothing; only FirstStart adds a second
		// entry.
		promotionManager.getInstance().reportForAction(promotionManager.Action_AppCreated);
		promotionManager.getInstance().reportForAction(promotionManager.Action_OnResume);
		assertEquals(1, Cashslide.firstLaunches.size());
		promotionManager.getInstance().reportForAction(promotionManager.Action_FirstStart);
		assertEquals(2, Cashslide.firstLaunches.size());
	}
}
