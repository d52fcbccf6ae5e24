package com.dalritra.gof2d.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Defers an activity's resume work while the lock screen restricts input.
 */
public class GofKeyguardChecker {
	
	public static interface IListener {
		
		public void onRegisterUnlockReceiver(BroadcastReceiver receiver);
		public void onResumeReally();
	}
	
	/**
	 * Returns false when the keyguard does not restrict input, so the caller resumes now.
	 * Otherwise registers a receiver for the unlock (ACTION_USER_PRESENT), hands it to the
	 * listener so it can be unregistered on pause, and returns true; on unlock the receiver
	 * unregisters itself and calls onResumeReally.
	 */
	static public boolean InKeyguard(final Activity a, final IListener listener) {
		KeyguardManager km = (KeyguardManager)a.getSystemService(Context.KEYGUARD_SERVICE);
		// Input is not restricted, so no receiver is registered and the caller resumes at once.
		if (!km.inKeyguardRestrictedInputMode()) {
			return false;
		}
		
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself before the callback, so it fires once.
				// Unregistering it again, for example on pause, would throw
				// IllegalArgumentException.
				a.unregisterReceiver(this);
				listener.onResumeReally();
			}
		};
		a.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		// The listener gets the receiver only after it has been registered.
		listener.onRegisterUnlockReceiver(receiver);
		return true;
	}
}
