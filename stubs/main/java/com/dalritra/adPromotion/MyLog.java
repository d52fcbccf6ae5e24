/*
 * Stand-in for the maker's ad module com.dalritra.adPromotion.MyLog: the module's log switch; while
 * enabled the module's messages go to the Android log.
 */
package com.dalritra.adPromotion;

import android.util.Log;

public class MyLog {
	private static boolean enabled = true;

	public static void enable(boolean enable) {
		enabled = enable;
	}

	static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
