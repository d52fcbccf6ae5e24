/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the services
 * are taken as present, so the check answers SUCCESS and no error needs the user.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	// Nothing here can install or update the services, so no error is one the user can fix.
	public static boolean isUserRecoverableError(int errorCode) {
		// Play services itself answers true for missing or outdated services.
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setMessage("Google Play services error: " + errorCode)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
