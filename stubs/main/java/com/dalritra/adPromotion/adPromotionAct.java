/*
 * Stand-in for the maker's ad module com.dalritra.adPromotion.adPromotionAct (PPI registration, over
 * the native libadPromotion). No ad server is called: the one instance holds the user and device
 * details it was last given, and RegisterPPI marks them registered.
 */
package com.dalritra.adPromotion;

import android.app.Activity;

public class adPromotionAct {
	private static final String TAG = "adPromotion";
	private static adPromotionAct instance = null;

	public String usn;
	public String esn;
	public String deviceToken;
	public String appId;
	public String ssn;
	public String language;
	public String storeId;
	public boolean registered = false;

	public static synchronized adPromotionAct GetInstance(Activity activity, String usn, String esn, String deviceToken, String appId, String ssn, String language, String storeId) {
		if (instance == null) {
			instance = new adPromotionAct();
		}
		instance.usn = usn;
		instance.esn = esn;
		instance.deviceToken = deviceToken;
		instance.appId = appId;
		instance.ssn = ssn;
		instance.language = language;
		instance.storeId = storeId;
		return instance;
	}

	public void RegisterPPI() {
		registered = true;
		MyLog.d(TAG, "RegisterPPI usn=" + usn + " appId=" + appId + " ssn=" + ssn + " store=" + storeId);
	}
}
