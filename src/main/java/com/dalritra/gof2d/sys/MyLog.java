package com.dalritra.gof2d.sys;

import android.util.Log;

/**
 * App-wide debug log. On by default; FunterStartupActivity turns it off for release runs.
 */
public class MyLog {
	
	static private final String TAG = "MyLog";
	static private boolean mEnabled = true;
	
	static public void enable(boolean in_enable) {
		mEnabled = in_enable;
	}
	
	static public void d(String msg) {
		if( mEnabled ) Log.d(TAG, msg);
	}
	
	/**
	 * The tag argument replaces "MyLog". The message is still dropped while logging is disabled.
	 */
	static public void d(String tag, String msg) {
		if( mEnabled ) Log.d(tag, msg);
	}
}
