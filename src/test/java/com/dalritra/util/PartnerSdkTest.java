/*
 * Exercises partner SDK bridges on a running app. startFramework brings the program to a resumed
 * framework with a sized GL surface. One test drives KakaoManager's PPI, AdBrix and Cauly
 * registrations; the other drives NaverCafeManager's menus, JSON board writes and navigation.
 * Results are read from static fields and lists, which the test clears first, and from engine
 * calls recorded by EngineCalls.
 */
package com.dalritra.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalritra.adPromotion.adPromotionAct;
import com.dalritra.funtero.FunteroMain;
import com.dalritra.social.base.SocialManager;
import com.dalritra.social.kakao.KakaoManager;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.naver.glink.android.sdk.Glink;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.EngineCalls;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PartnerSdkTest {

	/** The program up to the running framework: update check done, resumed, GL surface sized. */
	static Activity startFramework() {
		Activity a = TestApp.create().get();
		// The update check is finished by hand before resuming, in the same order a normal start
		// reaches the framework.
		FunteroMain.mInstance.OnUDWFinished(0, "127.0.0.1");
		FunteroMain.mInstance.onResume();
		// A null GL object with an 800 by 480 surface is enough to start the framework here.
		FunteroMain.mGofMgr.GetGLRenderer().onSurfaceChanged(null, 800, 480);
		return a;
	}

	@Test
	public void kakaoRegistersPpiAdBrixAndCaulyWhoseOfferwallCloseReachesTheEngine() throws Exception {
		Activity a = startFramework();
		// Both steps come before registerPPI, which is expected to read this device id as esn.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		KakaoManager kakao = (KakaoManager) SocialManager.getCurrentPlatform();

		kakao.registerPPI(1234L);
		// The registered instance is read through its static instance field via reflection.
		Field f = adPromotionAct.class.getDeclaredField("instance");
		f.setAccessible(true);
		adPromotionAct ppi = (adPromotionAct) f.get(null);
		assertTrue(ppi.registered);
		assertEquals(Arrays.asList("1234", "355000000000001", "com.dalritra.hwal_kakao", "1"),
				Arrays.asList(ppi.usn, ppi.esn, ppi.appId, ppi.ssn));

		// These static lists are not in TestApp's reset list, so they are cleared by hand.
		ADBrixManager.firstTimeExperiences.clear();
		ADBrixManager.buys.clear();
		kakao.registerAdBrix();
		for (int type = 1; type <= 4; type++)
			kakao.buyIAPStoreAdBrix(type, "gem");
		assertEquals(Arrays.asList("KakaoTalkLoginSuccess"), ADBrixManager.firstTimeExperiences);
		// Four purchase types give three entries in order, so one of the types records no
		// purchase.
		assertEquals(Arrays.asList("Gift_gem", "Event_gem", "Buy_gem"), ADBrixManager.buys);

		kakao.registerCauly();
		// Each idle runs work posted to the main thread, so the offerwall setup and then its close
		// have happened before the engine callback is counted.
		shadowOf(Looper.getMainLooper()).idle();
		FttCaulyHelper.ShowOfferWall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, EngineCalls.named("CallBackCloseOfferwall").size());
	}

	@Test
	public void naverCafeOpensMenusAndWritesFromJson() throws Exception {
		// (uploadScreenshot is left out: its EGLContext.getEGL() needs Android's native EGL, which Robolectric lacks)
		TestApp.create();
		Glink.screens.clear();
		NaverCafeManager cafe = NaverCafeManager.getInstance();
		cafe.init();
		assertEquals(Arrays.asList("navercafe_clientid", "navercafe_client_secret", "0"),
				Arrays.asList(Glink.clientId, Glink.clientSecret, String.valueOf(Glink.cafeId)));

		for (int menu : new int[] { 0, 1, 2, 3, 4, 7 })
			cafe.gotoCafe(menu);
		// Menu 7 opens home, the same screen as menu 0.
		assertEquals(Arrays.asList("home", "notice", "event", "menu", "profile", "home"), Glink.screens);
		Glink.screens.clear();

		String post = "\"menuId\":3,\"subject\":\"Hi\",\"text\":\"Body\"";
		cafe.writeBoard("{" + post + "}");
		cafe.writeBoard("{" + post + ",\"type\":1,\"arg1\":\"content://img/1\"}");
		cafe.writeBoard("{" + post + ",\"type\":2,\"arg1\":\"content://video/1\"}");
		cafe.writeBoard("{\"type\":9}");
		// Missing fields give menu 0 and null text; type 9 falls back to a plain write, and type 1
		// still writes an image with a null image.
		cafe.writeBoard("{\"type\":1,\"subject\":null}");
		assertEquals(Arrays.asList("write menu=3 subject=Hi text=Body",
				"image write menu=3 subject=Hi text=Body image=content://img/1",
				"video write menu=3 subject=Hi text=Body video=content://video/1",
				"write menu=0 subject=null text=null",
				"image write menu=0 subject=null text=null image=null"),
				Glink.screens);

		cafe.setGameUserId("u7");
		assertEquals("u7", Glink.gameUserId);
		cafe.back();
		// After the five writes, back leaves four screens; close then empties the list.
		assertEquals(4, Glink.screens.size());
		cafe.close();
		assertTrue(Glink.screens.isEmpty());
	}
}
