/*
 * Tests the device bridge's reports of model, OS version, locale, phone number and network state,
 * each read from Robolectric shadows. The locale comes back lowercased. The phone number is
 * normalized to start with 0, with a fixed value when no SIM is present. The network state is
 * returned as bit flags.
 */
package com.dalritra.gof2d.device;

import static com.dalritra.gof2d.sys.ProgressAndDialogTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;

import com.dalritra.gof2d.main.GofManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {
	@Test
	@Config(qualifiers = "ko-rKR")
	public void modelOsAndLowerCaseLocale() {
		ShadowBuild.setModel("SHV-E300S");
		GofDeviceBridge d = start(true).GetDeviceBridge();
		assertEquals("SHV-E300S", d.getModelName());
		assertEquals("35", d.getOSVersion());
		// The ko-rKR qualifier gives country KR, reported as kr.
		assertEquals("kr", d.getCountry());
		assertEquals("ko", d.getLanguage());
	}

	@Test
	public void phoneNumberRules() {
		GofDeviceBridge d = start(true).GetDeviceBridge();
		ShadowTelephonyManager tm = shadowOf(d.teleMgr);
		tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With no SIM the bridge returns a fixed number instead of reading the line.
		assertEquals("99976004330", d.getPhoneNumber());
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setLine1Number("+821012345678");
		// The +82 prefix is replaced by 0, so +821012345678 gives 01012345678; a number that
		// already starts with 0 is kept as it is.
		assertEquals("01012345678", d.getPhoneNumber());
		tm.setLine1Number("01099998888");
		assertEquals("01099998888", d.getPhoneNumber());
		tm.setLine1Number(null);
		// A null line number gives 01012345678, not null or an empty string.
		assertEquals("01012345678", d.getPhoneNumber());
	}

	@Test
	public void netEnvFlagsForWifiMobileBothAndNone() {
		GofManager m = start(true);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) m.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Each row holds Wi-Fi up, mobile up and the expected flags: Wi-Fi alone gives 0x05,
		// mobile alone 0x03, both 0x05 so Wi-Fi wins, none 0.
		int[][] cases = { { 1, 0, 0x05 }, { 0, 1, 0x03 }, { 1, 1, 0x05 }, { 0, 0, 0 } };
		for (int[] c : cases) {
			for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
				// Picks this type's column of the row; both types are set on each pass, so no
				// state carries over from the previous case.
				boolean up = c[type == ConnectivityManager.TYPE_WIFI ? 0 : 1] == 1;
				cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
						type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			}
			// The message names the failing row as wifi/mobile.
			assertEquals(c[0] + "/" + c[1], c[2], m.GetDeviceBridge().getNetEnv());
		}
	}
}
