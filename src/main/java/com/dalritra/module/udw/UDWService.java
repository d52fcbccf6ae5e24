/*
 * Holds the update module's app-wide settings in one lazily created shared instance, and answers
 * the questions the update check asks about the app, device, store and language. initialize must
 * run first: it stores the activity, the flags, the serial number, the store name and the language
 * list, reads the package name and version name, and creates the preference manager. UdwChecker
 * then reads these values to build its request URL. Language and store resolve first to strings
 * and then to numeric codes through Constants tables. start launches SplashActivity from the
 * stored context.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class UDWService {
	public static final String LOG_TAG = "UDWService";
	/**
	 * Gates every call to Log below. It is off until logEnable(true) is called.
	 */
	public static boolean LOG_ENABLE = false;
	static public final int UPW_GETHASH_COUNT = 8;
	static public final String UPW_HASH_INCRYPE_TYPE = "MD5";
	
	static public final int UDW_RESULT_OK = 0;				// update complete or no update
	static public final int UDW_RESULT_ERROR_FINISH = -1;	// error occur
	
	/**
	 * All module logging goes through here, at info level under LOG_TAG, and is dropped while
	 * LOG_ENABLE is false.
	 */
	static public void Log(String msg) {
		if (LOG_ENABLE) {
            Log.i(LOG_TAG, msg);
        }
    }
	
	static public void logEnable(boolean isEnable) {
		LOG_ENABLE = isEnable;
	}
	
	/**
	 * Absolute path of the given activity's app-private files directory.
	 */
	static public String getDocumentPath(Activity a) {
		File file_dir = a.getFilesDir();
		return file_dir.getAbsolutePath();
	}
	
	// ===============================================

	private static UDWService mUdwService = null;	
	/**
	 * Order matters: index 0 is the fallback language in getLangCode. A null or empty value is
	 * replaced later by a one-entry default array.
	 */
	private String[] mSupportedLanguage = null;
	/**
	 * Stays -1 until initialize. It is the first argument formatted into the update-check URL.
	 */
	private int mSSN = -1;
	private String mStoreName = null;
	private boolean mIsUDWSkipUpdate = false;
	private boolean mIsTest = false;
	/**
	 * The activity given to initialize. It is used for the locale, the resource arrays in
	 * UdwChecker.getPreUrl, and launching SplashActivity.
	 */
	private Context mContext = null;
	private String mAppVersionName = null;
	private String mAppPackageName = null;
	private boolean mIsHD = false;
	private IUDWListener mUDWListener = null;
	/**
	 * Set only through setServerInfo. getPreUrl returns it as the URL prefix only when the
	 * language resolves to the JA code.
	 */
	private String mUDWServerUrl = null;	// AWS 서버 주소

	/**
	 * Builds the instance on first call, without locking. After releaseInstance, the next call
	 * builds a fresh one whose fields are back at their defaults.
	 */
	public static UDWService getInstance() {
		if (null == mUdwService) {
			mUdwService = new UDWService();
		}
		
		return mUdwService;
	}
	
	/**
	 * Overwrites every setting on this instance. With no language arguments the varargs array is
	 * empty, which getLangCode later turns into the default entry. Call this before getLangCode,
	 * getAppPackageName, start or UdwChecker.requestUpdateCheck, because they read the context,
	 * the package name or the preferences it sets up.
	 */
	public void initialize(Activity activity, boolean isTest, boolean isHD, int nSSN, String strStorName, String... supportedLanguage) { 
		if (null == mUdwService) {
			mUdwService = new UDWService();
		}
		if (null != mSupportedLanguage) {
			mSupportedLanguage = null;
		}
		mIsTest = isTest;
		mSupportedLanguage = supportedLanguage;
		mSSN = nSSN;
		mStoreName = strStorName;
		mContext = activity;
		mIsHD = isHD;
		SetAppInfo(mContext);
		SharedPreferenceManager.createInstance(activity);
	}
	
	public void releaseInstance() {
		mUdwService = null;
	}
	
	/**
	 * Matches the system language exactly against the supported list, falling back to its first
	 * entry. For example, with the system on "en": {"ko","en"} gives "en", while {"ko","ja"} gives
	 * "ko".
	 */
	public String getLangCode() {
		//value : common, ko, en, vi, id, zh-hans, zh-hant, ja
		String ul_code = null;
		String mRealLangCode = null;
		
		if (null == mRealLangCode) {
			ul_code = getUserLangCode();
			
			int cnt = 0;
			// Guarantees that index 0 exists for the fallback below.
			if (null == mSupportedLanguage || mSupportedLanguage.length <= 0) {
				//ko 포함이 없으면 index[-1] 때문에 오류.
				mSupportedLanguage = new String[1];
				mSupportedLanguage[0] = Constants.Language_Default;
			}
			cnt = mSupportedLanguage.length;
			// No break: the scan continues after a match. Duplicate entries yield the same value
			// anyway.
			for(int i=0 ; i<cnt ; i++) {
				if(ul_code.compareTo(mSupportedLanguage[i]) == 0) {
					mRealLangCode = ul_code;
				}
			}
			//없는 국가는 첫번째로 등록된 기본 언어셋으로 처리 (ko)
			if (null == mRealLangCode) {
				mRealLangCode = mSupportedLanguage[0];
			}
		}
		return mRealLangCode;
	}
	
	private String getUserLangCode() {
		String ul_code = "";
		
		if (null != mContext) {
			// Locale.getLanguage gives only the language subtag (such as "zh"), so a list entry
			// like "zh-hans" is reached only through the index-0 fallback.
			Locale systemLocale = mContext.getResources().getConfiguration().locale;
			ul_code = systemLocale.getLanguage().toLowerCase();
		} else {
			// With no context the empty string is returned, so getLangCode falls back to the first
			// supported language.
			UDWService.Log("getUserLangCode() mContext == null");
		}
		
		return ul_code;
	}
	
	public void setUDWListener(IUDWListener udwListener) {
		mUDWListener = udwListener;
	}
	
	public String[] getSupportedLanguage() {
		// Only null is replaced here; an empty array set by initialize is returned as is.
		if (mSupportedLanguage == null) {
			mSupportedLanguage = new String[] { Constants.Language_Default };
		}
		
		return mSupportedLanguage;
	}
	
	public int getSSN() {
		return mSSN;
	} 
	
	public String getStoreName() {
		return mStoreName;
	}
	
	public void UdwSkipUpdate(boolean isSkip) {
		mIsUDWSkipUpdate = isSkip;
	}
	
	public boolean isUdwSkipUpdate() {
		return mIsUDWSkipUpdate;
	}
	
	public boolean isTest() {
		return mIsTest;
	}

	public Context getContext() {
		return mContext;
	}

	public String getAppVersionName() {
		return mAppVersionName;
	}
	
	public String getAppPackageName() {
		// Requires initialize to have stored the package name. The value is lowercased for the URL
		// and for the bundle-id lookup in getPreUrl.
		return mAppPackageName.toLowerCase();
	}
	
	public boolean isHD() {
		return mIsHD;
	}
	
	public String getModelName() {
		
		String model = Build.MODEL;
		if (null == model) {
			model = "Unknown_Model";
		}
		
		try {
			// URLEncoder form-encodes spaces as "+", so those are rewritten to "%20"; for example
			// "Model X 2" becomes "Model%20X%202". If UTF-8 is unavailable, whitespace is simply
			// stripped instead.
			model = URLEncoder.encode(model, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			model = model.replaceAll("\\p{Space}", "");
		}
		
		UDWService.Log("getModelName=" + model);
		
		return model;
	}
	
	@SuppressWarnings("deprecation")
	public String getSDKVersion() {
		// API level as a string. It is replaced by "0" if absent.
		String version_sdk = Build.VERSION.SDK;
		if (null == version_sdk) {
			version_sdk = "0";
		}
		
		UDWService.Log("getOSVersion_CODE=" + version_sdk);
		return version_sdk; 
	}
	
	private void SetAppInfo(Context context) {
		// With a null context, both the package name and the version name stay null.
		if (null == context) {
			return;
		}
		
		mAppPackageName = context.getPackageName();
		
		PackageManager pm = context.getPackageManager();
        
		try {
			// If the package lookup fails, mAppVersionName stays null.
			mAppVersionName = pm.getPackageInfo(mAppPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 스토어 이름을 UDW 용 Market id 로 변환
	 */
	public int getUdwStoreID() {
		// Any unmatched or null store name yields 0. Calling equals on the constant side tolerates
		// a null name.
		String strStoreName = getStoreName();
		int udw_s_id = 0;
		
		if (Constants.StoreName_Apple.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Apple;
		} else if (Constants.StoreName_Google.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Google;
		} else if (Constants.StoreName_TStore.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_TStore;
		} else if (Constants.StoreName_Olleh.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Olleh;
		} else if (Constants.StoreName_Oz.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Oz;
		} else if (Constants.StoreName_Samsung.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Samsung;
		} else if (Constants.StoreName_Olleh_AppFree.equals(strStoreName)) {
			udw_s_id = Constants.UdwStoreID_Olleh_AppFree;
		}
		
		return udw_s_id;
	}	
	
	/**
	 * A second, larger store-to-id table. This is the one formatted into the update-check URL, and
	 * it also yields 0 when nothing matches.
	 */
	public int getUdw2StoreID(){
		String strStoreName = getStoreName();
		int udw_s_id = 0;
		
		if (Constants.StoreName_Apple.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Apple;
		} else if (Constants.StoreName_Google.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Google;
		} else if (Constants.StoreName_TStore.equals(strStoreName)) { 
			udw_s_id = Constants.Udw2StoreID_TStore;
		} else if (Constants.StoreName_Olleh.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Olleh;
		} else if (Constants.StoreName_Oz.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Oz;
		} else if (Constants.StoreName_Samsung.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Samsung;
		} else if (Constants.StoreName_Olleh_AppFree.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Olleh_AppFree;
		} else if (Constants.StoreName_NStore.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_NStore;
		} else if (Constants.StoreName_Taobao.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Taobao;
		} else if (Constants.StoreName_Apple_CN.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Apple_CN;
		} else if (Constants.StoreName_Apple_TW.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Apple_TW;
		} else if (Constants.StoreName_Google_TW.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Google_TW;
		} else if (Constants.StoreName_Cayenne_TW.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Cayenne_TW;
		} else if (Constants.StoreName_KakaoGameShop.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_KakaoGameShop;
		} else if (Constants.StoreName_Miniclip.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Miniclip;
		} else if (Constants.StoreName_Etc.equals(strStoreName)) {
			udw_s_id = Constants.Udw2StoreID_Etc;
		}
		
		return udw_s_id;
	}
	
	

	/**
	 * Converts the language string resolved by getLangCode into its numeric code, or 0 when it is
	 * unlisted. getPreUrl uses the result to pick a server.
	 */
	public int getUdw2LangCode() {
		
		UDWService udw = UDWService.getInstance();
		
		String strLangCode = udw.getLangCode();
		int udw_langCode = 0;
		
		if (Constants.Udw2LangCodeStr_Common.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_Common;
		} else if (Constants.Udw2LangCodeStr_KO.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_KO;
		} else if (Constants.Udw2LangCodeStr_EN.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_EN;
		} else if (Constants.Udw2LangCodeStr_VI.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_VI;
		} else if (Constants.Udw2LangCodeStr_ID.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_ID;
		} else if (Constants.Udw2LangCodeStr_ZH_HANS.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_ZH_HANS;
		} else if (Constants.Udw2LangCodeStr_ZH_HANT.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_ZH_HANT;
		} else if (Constants.Udw2LangCodeStr_JA.equals(strLangCode)) {
			udw_langCode = Constants.Udw2LangCode_JA;
		} 
		
		return udw_langCode;
	}
	
	public IUDWListener getUDWListener() {
		return mUDWListener;
	}
	
	public void start(){

		// Uses the stored activity, so no new-task flag is needed. Calling this before initialize
		// leaves mContext null.
		mContext.startActivity(new Intent(mContext, SplashActivity.class));
	}
	
	public void setServerInfo(String strUrl) {
		mUDWServerUrl = strUrl;
	}
	
	public String getServerUrl() {
		return mUDWServerUrl;
	}
}
