/*
 * Starts FunterStartupActivity from a Kakao exec link and reads back what the current social
 * platform parsed from it: sender, reason and extra parameters. startFrom resets the test app
 * first, so each test sees only its own launch, and returns whichever platform SocialManager then
 * holds.
 */
package com.dalritra.social.kakao;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalritra.hwal_kakao.FunterStartupActivity;
import com.dalritra.social.base.SocialAdapter;
import com.dalritra.social.base.SocialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestApp;

/** The game started from a Kakao exec link: the main activity hands its intent to KakaoManager. */
@RunWith(RobolectricTestRunner.class)
public class KakaoExecLinkTest {
	/**
	 * The query carries sender and reason plus two extras, stage and gift; sender is read back as
	 * a long and reason as an int.
	 */
	private static final String LINK = "kakao1234567890://exec?sender=88001234567&reason=2&stage=7&gift=gold";

	private SocialAdapter startFrom(Intent link) {
		TestApp.reset();
		Robolectric.buildActivity(FunterStartupActivity.class, link).create();
		return SocialManager.getCurrentPlatform();
	}

	@Test
	public void appsOwnExecLinkOpensTheGameWithSenderReasonAndExtras() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager checks the manifest's intent filter, not only the
		// parsing.
		ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(FunterStartupActivity.class.getName(), opens.activityInfo.name);
		SocialAdapter kakao = startFrom(link);
		assertEquals(88001234567L, kakao.getIntentSender());
		assertEquals(2, kakao.getIntentReason());
		assertEquals("7", kakao.getIntentExtra("stage"));
		assertEquals("gold", kakao.getIntentExtra("gift"));
		// An extra that is absent reads as the empty string, not null.
		assertEquals("", kakao.getIntentExtra("none"));
	}

	@Test
	public void linkRelaunchedFromHistoryIsIgnored() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
		// A launch from history is ignored: the platform keeps sender 0, reason -1 and empty
		// extras.
		link.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		SocialAdapter kakao = startFrom(link);
		assertEquals(0L, kakao.getIntentSender());
		assertEquals(-1, kakao.getIntentReason());
		assertEquals("", kakao.getIntentExtra("stage"));
	}
}
