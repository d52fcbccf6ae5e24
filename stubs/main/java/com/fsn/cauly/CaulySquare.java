/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulySquare (offerwall). No ad server is called: it
 * holds the ad info, the listener and the custom id it is given, and an offerwall has no offers to show,
 * so it opens and closes at once, telling the listener both.
 */
package com.fsn.cauly;

import android.app.Activity;

public class CaulySquare {
	public final CaulyAdInfo adInfo;
	public CaulySquareListener listener;
	public String customId;
	public int offerwallsShown = 0;

	private CaulySquare(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public static CaulySquare initWithAdInfo(Activity activity, CaulyAdInfo adInfo) {
		return new CaulySquare(adInfo);
	}

	public void setListener(CaulySquareListener listener) {
		this.listener = listener;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public void showOfferwall(Activity activity, String title) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				offerwallsShown++;
				if (listener != null) {
					listener.onOpenOfferwall();
					listener.onCloseOfferwall(0, "closed");
				}
			}
		});
	}
}
