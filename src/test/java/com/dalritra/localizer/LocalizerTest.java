/*
 * Checks two choices Localizer makes when the app is created: the language code, taken against the
 * service_language list, and the store id that requestAppEnv hands to the engine.
 */
package com.dalritra.localizer;

import static org.junit.Assert.assertEquals;

import com.dalritra.funtero.FunteroMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
	@Test
	public void languageFallsBackToFirstServiceLanguage() {
		// service_language lists ko, en
		RuntimeEnvironment.setQualifiers("en");
		TestApp.create();
		assertEquals("en", Localizer.getLangCode());

		RuntimeEnvironment.setQualifiers("ja");
		TestApp.create();
		// ja is not listed, so the first listed language, ko, is used.
		assertEquals("ko", Localizer.getLangCode());
	}

	@Test
	public void storeIdFromSettingsReachesTheEngine() {
		// store_id is store_google
		TestApp.create();
		FunteroMain.mInstance.requestAppEnv();
		// The store id is the sixth argument of setAppEnv.
		assertEquals(Localizer.StoreID_Google, EngineCalls.last("setAppEnv").args[5]);
	}
}
