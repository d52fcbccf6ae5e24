/*
 * Stand-in for the Kakao SDK's com.kakao.api.Logger: the SDK's log, written to the Android log.
 */
package com.kakao.api;

import android.util.Log;

public class Logger {
	private static final String TAG = "Kakao";
	private static Logger instance = null;

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void e(String msg) {
		Log.e(TAG, msg);
	}
}
