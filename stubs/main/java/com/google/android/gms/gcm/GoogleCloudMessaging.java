/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (push): no push
 * server is called; register gives a registration id made from the app package and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance = null;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	// e.g. "com.dalritra.hwal_kakao:123456789" for sender id 123456789
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(TextUtils.join("", senderIds))) {
			throw new IOException("INVALID_SENDER");
		}
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}

	// No push server holds the id, so there is nothing to drop.
	public void unregister() throws IOException {
	}
}
