package kr.co.ixmenex.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored step of IxmenexCpeReward, kept in the app's SharedPreferences; 0 until a step is
 * stored.
 */
public class StepManager {

	private static final String PREF_NAME = "ixmenex_cpe_reward";
	private static final String KEY_STEP = "step";

	public static int getStep(Context context) {
		return prefs(context).getInt(KEY_STEP, 0);
	}

	public static void setStep(Context context, int step) {
		// commit() writes to disk before returning, unlike apply(), so the step survives even if
		// the process ends right after.
		prefs(context).edit().putInt(KEY_STEP, step).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
