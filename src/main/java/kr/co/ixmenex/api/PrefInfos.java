package kr.co.ixmenex.api;

/**
 * Settings of the reward library.
 */
public class PrefInfos {

	/** Test flag, set by IxmenexCpeReward.setIsTest. */
	public static boolean isTest = false;
}
