package com.dalritra.gof2d.gio;

import android.app.Activity;

/**
 * Bridge for the gio services, made for the activity by GofManagerBase.initBridges.
 */
public class GofGioBridge {
	
	/**
	 * Only stored here.
	 */
	private Activity mActivity;
	
	public GofGioBridge(Activity in_activity) {
		mActivity = in_activity;
	}
}
