/*
 * Checks whether any package in a static list is installed or running on the device. The list
 * starts empty. If it is still empty at the first check, it is filled with a built-in default set.
 * Callers can add their own packages through addHackPrograms before that. resetHackPrograms
 * empties the list, so the defaults come back on the next check.
 */
package com.dalritra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalritra.gof2d.main.GofManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FttHackChecker {

	private static ArrayList<String> hackPacks = null;

	static {
		hackPacks = new ArrayList<String>();
	}
	public static void resetHackPrograms() {
		hackPacks.clear();
	}
	public static void addHackPrograms(String pkg) {
		hackPacks.add(pkg);
	}

	private static void initHackProg() {
		hackPacks.add("com.cih.gamecih");
		hackPacks.add("com.cih.gamecih2");
		hackPacks.add("com.cih.game_cih");
		hackPacks.add("cn.luomao.gamekiller");
		hackPacks.add("cn.maocai.gamekiller");
	}


	/*
	 * 해킹어플설치여부확인
	 */
	public static boolean hasInstalledHack() {
		return hasInstalledHack(GofManager.getInstance().GetActivity());
	}

	public static boolean hasInstalledHack(Activity activity) {
		// An empty list means no custom entries were added, so the default packages are loaded.
		// Callers that add their own entries replace the defaults rather than extend them.
		if (hackPacks.size() < 1) {
			initHackProg();
		}

		Context context = activity.getApplicationContext();
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < hackPacks.size(); i++) {
			try {
				// getApplicationInfo throws for a package that is not installed. The empty catch
				// treats that as absent and moves on to the next name.
				ApplicationInfo pInfo = pm.getApplicationInfo(hackPacks.get(i), PackageManager.GET_META_DATA);
				if (pInfo != null) {
					ret = true;
					break;
				}
			} catch (Exception e) {}
		}
		return ret;
	}


	/*
	 * 현재 해킹어플 구동중 여부 확인
	 */
	public static boolean hasOnRunningHack() {
		return hasOnRunningHack(GofManager.getInstance().GetActivity());
	}

	public static boolean hasOnRunningHack(Activity activity) {
		if (hackPacks.size() < 1) {
			initHackProg();
		}

		Context context = activity.getApplicationContext();
		HashSet<String> pkgs = new HashSet<String>();
		ActivityManager am = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> rs = am.getRunningAppProcesses();
		for (RunningAppProcessInfo r : rs) {
			pkgs.add(r.processName);
		}
		// Running process names and the top-activity packages of up to 100 tasks go into one set.
		// A package counts as running if it appears in either source.
		List<RunningTaskInfo> rtis = am.getRunningTasks(100);
		for (RunningTaskInfo rti : rtis) {
			pkgs.add(rti.topActivity.getPackageName());
		}
		boolean ret = false;
		for (int j = 0; j < hackPacks.size(); j++) {
			if (pkgs.contains(hackPacks.get(j))) {
				ret = true;
				break;
			}
		}
		return ret;
	}



}
