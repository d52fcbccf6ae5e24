/*
 * Stand-in for the Naver Cafe SDK's com.naver.glink.android.sdk.Glink. No cafe is opened: it holds the
 * cafe settings and game user id it is given, and keeps the cafe screens asked for as a back stack
 * (e.g. "home", "write menu=3 subject=... text=...", "image write ... image=file:///..."); popBackStack
 * drops the top screen and stop drops them all.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Glink {
	public static String clientId;
	public static String clientSecret;
	public static int cafeId;
	public static String gameUserId;
	public static final List<String> screens = new ArrayList<String>();

	public static void init(String clientId, String clientSecret, int cafeId) {
		Glink.clientId = clientId;
		Glink.clientSecret = clientSecret;
		Glink.cafeId = cafeId;
	}

	public static void startHome(Activity activity) {
		open("home");
	}

	public static void startNotice(Activity activity) {
		open("notice");
	}

	public static void startEvent(Activity activity) {
		open("event");
	}

	public static void startMenu(Activity activity) {
		open("menu");
	}

	public static void startProfile(Activity activity) {
		open("profile");
	}

	public static void startWrite(Activity activity, int menuId, String subject, String text) {
		open("write menu=" + menuId + " subject=" + subject + " text=" + text);
	}

	public static void startImageWrite(Activity activity, int menuId, String subject, String text, String imageUri) {
		open("image write menu=" + menuId + " subject=" + subject + " text=" + text + " image=" + imageUri);
	}

	public static void startVideoWrite(Activity activity, int menuId, String subject, String text, String videoUri) {
		open("video write menu=" + menuId + " subject=" + subject + " text=" + text + " video=" + videoUri);
	}

	public static void setGameUserId(Activity activity, String gameUserId, String nickname) {
		Glink.gameUserId = gameUserId;
	}

	public static synchronized void stop(Activity activity) {
		screens.clear();
	}

	public static synchronized void popBackStack(Activity activity) {
		if (!screens.isEmpty()) {
			screens.remove(screens.size() - 1);
		}
	}

	private static synchronized void open(String screen) {
		screens.add(screen);
	}
}
