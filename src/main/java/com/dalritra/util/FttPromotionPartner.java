/*
 * Static entry points for partner SDKs. startWithoutResult records a first-run event, initCauly
 * starts the offer-wall setup on the UI thread, and the remaining methods only log or do nothing.
 */
package com.dalritra.util;

import android.app.Activity;

import com.dalritra.gof2d.sys.MyLog;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;

public class FttPromotionPartner 
{
	
	public static void startWithoutResult(Activity activity, String device_token) {
		ADBrixManager.firstTimeExperience("FirstAppExecute");
	}
	
	public static void initCauly(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FttCaulyHelper.InitCauly();
				
			}
		});
	}
	
	public static void startAppPoint(Activity activity) {
		MyLog.d("#########################################startAppPoint");
		
		MyLog.d("FttPromotionPartner startAppPoint");
	}
	
	public static void onDestroy() {}

}
