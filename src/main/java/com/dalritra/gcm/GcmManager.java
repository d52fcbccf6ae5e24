/*
 * Keeps one GCM registration for the app's main activity and tells GofManager when that
 * registration changes. startGCM clears the app's own notification, checks Google Play Services,
 * and reads the cached registration id from shared preferences. If there is no usable id, it
 * registers on a background AsyncTask. The id is stored together with the app's versionCode, so a
 * version change makes getRegistrationId discard it and forces a new registration. A static helper
 * also downloads and decodes a bitmap from a URL.
 */
package com.dalritra.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.GofDefine;
import com.dalritra.gof2d.sys.MyLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmManager {
	private final static String TAG = "GCM";
	/**
	 * Created lazily, either in startGCM or inside the background task, so it can still be null
	 * before either has run.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Last registration id seen, where "" means none; the background task overwrites it from its
	 * own thread.
	 */
	String regid;
	private static GcmManager GCMmgr = null;
	private Activity mainActivity;
	private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public GcmManager(Activity activity) {
		gcm = null;
		this.mainActivity = activity;
	}

	/**
	 * Returns null while FunteroMain.getMainActivity() has no activity, and the instance is not cached in that
	 * case, so a later call can still create it.
	 */
	public static GcmManager getInstance() {
		if (GCMmgr == null) {
			Activity activity = FunteroMain.getMainActivity();
			if (activity == null) {
				return null;
			}
			GCMmgr = new GcmManager(activity);
		}
		return GCMmgr;
	}

	public void startGCM() {
		MyLog.d(TAG, "[GCM] startGCM start");

		NotificationManager mNotificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag is the package name and the id is GofDefine.NOTIFICATION_ID_FOR_GOF_APP, so only
		// a notification posted with exactly that pair is removed.
		mNotificationManager.cancel( mainActivity.getPackageName(), GofDefine.NOTIFICATION_ID_FOR_GOF_APP);
				
		// Without Play Services nothing is registered and gcm stays as it was, so later
		// registration needs another startGCM call.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(mainActivity);
			regid = getRegistrationId(mainActivity);
			MyLog.d(TAG, "[GCM] startGCM. regid = " + regid);
			// An empty id means none was stored, or getRegistrationId just cleared one made under
			// an older app version.
			if ("".equals(regid)) {
				registerInBackground(true);
			}
		}
	}

	public boolean checkPlayServices() {
		MyLog.d(TAG, "[GCM] start checkPlayServices.");

		// Only SUCCESS returns true; a recoverable error still returns false after its dialog is
		// shown, so startGCM skips registration on this call.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, mainActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				MyLog.d(TAG, "[GCM] This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The preferences file is named after the package and opened in private mode; both the id
		// and its versionCode live there.
		return context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Failure is rethrown unchecked, and neither storeRegistrationId nor getRegistrationId
			// catches it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The current versionCode is written next to the id so getRegistrationId can detect an
	 * upgrade. The previous id, or "" if none, is returned so unregistration can report what was
	 * removed.
	 */
	private String storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String oldRegistrationId = prefs.getString(GofDefine.PREF_GCM_sREGID, "");
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GofDefine.PREF_GCM_sREGID, regId);
		editor.putInt(GofDefine.PREF_GCM_iVERCODE, appVersion);
		editor.commit();

		return oldRegistrationId;
	}

	public String clearRegistrationId(Context context) {
		return storeRegistrationId(context, "");
	}

	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(GofDefine.PREF_GCM_sREGID, "");
		// Example: id stored under versionCode 12 while the app is now 13, so it is cleared and ""
		// returned, making startGCM register again. A missing versionCode reads as
		// Integer.MIN_VALUE and also mismatches.
		if ("".equals(registrationId)) {
			MyLog.d(TAG, "Registration not found.");
			registrationId = "";
		} else {
			// a stored id is only valid for the app version it was registered with
			int registeredVersion = prefs.getInt(GofDefine.PREF_GCM_iVERCODE, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				MyLog.d(TAG, "App version changed.");
				clearRegistrationId(context);
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * true registers and false unregisters; both network calls run in doInBackground, off the
	 * calling thread.
	 */
	private void registerInBackground(final boolean isRegister) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mainActivity);
					}
					if (isRegister) {
						// The sender id comes from the gcm_sender_id string resource. The new id
						// is stored before onRegistered runs, so the preference already holds it
						// when GofManager is notified.
						regid = gcm.register(getGCMSenderId());
						msg = "[GCM] Device registered, registration ID=" + regid;
						sendRegistrationIdToBackend();
						storeRegistrationId(mainActivity, regid);
						onRegistered(mainActivity, regid);
					} else {
						gcm.unregister();
						String oldRegistrationId = clearRegistrationId(mainActivity);
						onUnregistered(mainActivity, oldRegistrationId);
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
	}

	private void onRegistered(Context context, String registrationId) {
		// When GofManager has no instance yet, the change is not reported at all.
		if (GofManager.getInstance() != null) {
			GofManager.getInstance().onChangedGcmId();
		}
	}

	public void onUnregistered(Context context, String registrationId) {
		if (GofManager.getInstance() != null) {
			GofManager.getInstance().onChangedGcmId();
		}
	}

	/**
	 * Blocks the calling thread on network I/O with a 10 second read timeout. Returns null on
	 * IOException, and BitmapFactory also yields null for undecodable data; the connection is
	 * disconnected on both paths.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			return myBitmap;
		} catch (IOException e) {
			MyLog.d(TAG, "getBitmap exception. url = " + src);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	public static String getGCMSenderId() {
		String gcm_id = FunteroMain.getResString("string", "gcm_sender_id");
		return gcm_id;
	}

}
