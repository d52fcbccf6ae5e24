/*
 * Supplies app-wide settings read from Android resources through FunteroMain: app code name,
 * service language and country, store and product identifiers, contact mail, and the installed
 * version name. Language, country and code name are resolved once and cached in static fields, so
 * later resource or locale changes do not affect them. Store names map onto the numeric StoreID_
 * constants, and a server address can be set and read back.
 */
package com.dalritra.localizer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalritra.funtero.FunteroMain;

import java.util.Locale;

public class Localizer 
{
	
	public static final String Language_Default = "ko";
	public static final String Language_Korean = "ko";
	public static final String Language_Chinese = "zh";
	public static final String Language_English = "en";
	public static final String Language_Indonesian = "id";
	public static final String Language_Vietnamese = "vi";
	public static final String Language_Japanese = "ja";
	
	public static final String Country_Default = "kr";
	public static final String Country_KOREA = "kr";
	public static final String Country_CHINA = "cn";
	public static final String Country_USA = "us";
	public static final String Country_INDONESIA = "id";
	public static final String Country_JAPAN = "jp";
	public static final String Country_VIETNAM = "vn";
	
	public static final String StoreName_Apple = "store_apple";
	public static final String StoreName_TStore = "store_tstore";
	public static final String StoreName_Oz = "store_oz";
	public static final String StoreName_Olleh = "store_olleh";
	public static final String StoreName_Google = "store_google";
	public static final String StoreName_Samsung = "store_samsung";
	public static final String StoreName_Olleh_AppFree = "store_olleh_appfree";
    public static final String StoreName_Kakao_Iap = "store_kakao_iap";

	public static final int StoreID_Apple 	= 1;
	public static final int StoreID_TStore 	= 2;
	public static final int StoreID_Oz 		= 3;
	public static final int StoreID_Olleh 	= 4;
	public static final int StoreID_Google 	= 5;
	public static final int StoreID_Samsung = 6;
	public static final int StoreID_Olleh_AppFree = 17;
	public static final int StoreID_Kakao_Iap = 24;	

	/**
	 * Static caches filled on first use; null means the value has not been resolved yet.
	 */
	private static String support_countryCode = null;
	private static String support_langCode[] = null;
	private static String appCodeName = null;
	private static String final_countyrCode = null;
	private static String final_langCode = null;
	private static String serverIP = null;
	
	public static void setServerIP(String serverIp) {
		serverIP = serverIp;
	}
	
	public static String getServerIP() {
		return serverIP;
	}	
	
	/**
	 * Reads the app_code_name resource on the first call and returns the cached value afterwards.
	 */
	public static String getAppCodeName()
	{
		if ( null == appCodeName )
			appCodeName = FunteroMain.getResString("string", "app_code_name");
		return appCodeName;
	}
	
	/**
	 * Picks the device language if it appears in the service_language array, otherwise the array's
	 * first entry; an absent or empty array falls back to Language_Default. Example: device en
	 * with [ko, en] gives en, while device fr gives ko. The result is cached, so this runs once.
	 */
	public static String getLangCode()
	{
		if ( null == final_langCode )
		{
			String ul_code = getUserLangCode();
			
			support_langCode = FunteroMain.getResStringArray("array", "service_language");
			if ( null == support_langCode || support_langCode.length <= 0 ) 
			{
				support_langCode = new String[1]; 
				support_langCode[0] = Language_Default;
			}
			
			final int langCount = support_langCode.length;
			for ( int i = 0; i < langCount; ++i ) 
			{
				// Exact, case-sensitive match; getUserLangCode lowercases the locale language, so
				// array entries must be lowercase to match.
				if ( ul_code.compareTo(support_langCode[i]) == 0 )
				{
					final_langCode = ul_code;
				}
			}

			if ( null == final_langCode )
			{
				final_langCode = support_langCode[0];
			}
			
		}
		return final_langCode;
	}
	public static String[] getSupportLangs() {
		return FunteroMain.getResStringArray("array", "service_language");
	}
	/**
	 * The country comes only from the service_country resource, never from the device locale, with
	 * Country_KOREA used when it is null or empty; cached after the first call.
	 */
	public static String getCountryCode()
	{
		if ( null == final_countyrCode )
		{
			support_countryCode = FunteroMain.getResString("string", "service_country");
			// 읽힌 값이 null 이거나 비어있으면 default값 kr을 설정한다.
			if(support_countryCode == null || support_countryCode.isEmpty())
			{
				support_countryCode = Country_KOREA;
			}
			
			final_countyrCode = support_countryCode;
		}
		return final_countyrCode;
	}
	/**
	 * Device locale country, lowercased, for example KR becomes kr; not cached, so it follows the
	 * current configuration.
	 */
	public static String getUserCountryCode()
	{
		Locale systemLocale = FunteroMain.getMainActivity().getResources().getConfiguration().locale;
		return systemLocale.getCountry().toLowerCase();
	}
	public static String getUserLangCode()
	{
		Locale systemLocale = FunteroMain.getMainActivity().getResources().getConfiguration().locale;
		return systemLocale.getLanguage().toLowerCase();
	}
	
	/**
	 * Parses the ssn resource as a decimal int; non-numeric text throws NumberFormatException.
	 */
	public static int getSSN()
	{
		String ssnStr = FunteroMain.getResString("string", "ssn");
		return Integer.parseInt(ssnStr);
	}
	
	/**
	 * Maps the store_id resource name to its StoreID_ number by exact string comparison; an
	 * unrecognised name returns 0.
	 */
	public static int getStoreID()
	{
		int s_id = 0;

		String s_name = FunteroMain.getResString("string", "store_id");
		if ( s_name.compareTo(StoreName_Apple) == 0 )
		{
			// Default를 0으로 두지만 Apple 의 StoreID는 1, Udw 서버부분 1로 넘겨야함.
			s_id = StoreID_Apple;
		}
		else if ( s_name.compareTo(StoreName_TStore) == 0 )
		{
			s_id = StoreID_TStore;
		}
		else if ( s_name.compareTo(StoreName_Oz) == 0 )
		{
			s_id = StoreID_Oz;
		}
		else if ( s_name.compareTo(StoreName_Olleh) == 0 )
		{
			s_id = StoreID_Olleh;
		}
		else if ( s_name.compareTo(StoreName_Google) == 0 )
		{
			s_id = StoreID_Google;
		}
		else if ( s_name.compareTo(StoreName_Samsung) == 0 )
		{
			s_id = StoreID_Samsung;
		}
		else if ( s_name.compareTo(StoreName_Olleh_AppFree) == 0)
		{
			s_id = StoreID_Olleh_AppFree;
		}
		else if ( s_name.compareTo(StoreName_Kakao_Iap) == 0 )
		{
			s_id = StoreID_Kakao_Iap;
		}
		
		return s_id;
	}
	
	public static String getProductID()
	{
		return FunteroMain.getResString("string", "product_id");
	}
	public static String getIconMainName()
	{
		return FunteroMain.getResString("string", "icon_main_name");
	}
	
	public static String getCSMailAddress() {
		return FunteroMain.getResString("string", "cs_mail_address");
	}	
	
	/**
	 * Returns the installed package's versionName, or 1.0.0 when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppVersion()
	 {
		  PackageInfo packageInfo;
		  String version = "1.0.0";
		  
		  try {
			  packageInfo = FunteroMain.getMainActivity().getPackageManager().getPackageInfo(FunteroMain.getMainActivity().getPackageName(), 0);
			  version = packageInfo.versionName;
		  } catch (PackageManager.NameNotFoundException e) {

		  }
		  
		  return version;
	}

	
}
