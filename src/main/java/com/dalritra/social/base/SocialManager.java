/*
 * Chooses one SocialAdapter for the app from the string resource social_platform_type and caches
 * it in a static field. getCurrentPlatformType maps the resource text to a platform constant, and
 * getCurrentPlatform builds the adapter from that constant the first time a Kakao platform is
 * found. A Facebook setting produces no adapter, so callers get null.
 */
package com.dalritra.social.base;

import android.app.Activity;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.social.kakao.KakaoManager;

public class SocialManager {

	public static final String TAG = "SOCIAL_MANAGER";
	
	public static final String SocialPlatfrom_Kakao_Str = "social_platform_kakao";
	public static final String SocialPlatfrom_Facebook_Str = "social_platform_facebook";
	
	
	/**
	 * getCurrentPlatformType only ever returns 4 or 7; the Game4U and Line values are never
	 * produced there.
	 */
	public static final int SocialPlatfrom_Game4U	= 1;
	public static final int SocialPlatfrom_Kakao	= 4;
	public static final int SocialPlatfrom_Facebook	= 7;
	public static final int SocialPlatform_Line		= 8;
	
	/**
	 * Static, so one adapter is shared by every caller in the process once it has been created.
	 */
	private static SocialAdapter mAdapter = null;
	
	public void SocialManager()
	{
		
	}
	
	public static SocialAdapter getCurrentPlatform()
	{
		// Creation is retried on each call while the field is null, so with Facebook configured
		// the lookup runs again on every call and null is returned each time.
		if (mAdapter == null)
		{
			int type = getCurrentPlatformType();
			Activity activity = FunteroMain.getMainActivity();
			switch (type) 
			{
			case SocialPlatfrom_Facebook:
				// no adapter is created for Facebook
				MyLog.d(TAG, "getCurrentPlatform = SocialPlatfrom_Facebook");
				break;
			case SocialPlatfrom_Kakao:
				MyLog.d(TAG, "getCurrentPlatform = SocialPlatfrom_Kakao");
				// The adapter is built on the activity returned by FunteroMain.getMainActivity at
				// the moment of first creation.
				mAdapter = new KakaoManager(activity);
				break;
			default:
				break;
			}
			
		}
				
		return mAdapter;
	}
	
	public static int getCurrentPlatformType()
	{
		String curPlatform = FunteroMain.getResString("string", "social_platform_type");
		
		MyLog.d(TAG, "getCurrentPlatform :" + curPlatform);
		
		// Kakao is the fallback: a value such as "social_platform_line" matches neither string, so
		// type stays 4.
		int type = SocialPlatfrom_Kakao;
		
		if (curPlatform.compareTo(SocialPlatfrom_Facebook_Str) == 0)
		{
			type = SocialPlatfrom_Facebook;
		}
		else if (curPlatform.compareTo(SocialPlatfrom_Kakao_Str) == 0)
		{
			type = SocialPlatfrom_Kakao;
		}
			
		MyLog.d(TAG, "getCurrentPlatform = "+type);
		return type;
	}	
}
