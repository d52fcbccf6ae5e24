package com.dalritra.module.udw;

public class Constants {

	/**
	 * UDW 패치 URL
	 */
	public static final String FilePatchCheckUrlPostFix = "/AUW/SetAppInfo.aspx?bundleid=%s" +
			"&version=%s" +
			"&market=%d" +
			"&type=%d" +
			"&lang=%d";

	/**
	 * UDW 2 언어 코드
	 */
	public static final String Udw2LangCodeStr_Common		    = "common";
	/**
	 * Each UDW 2 language string is followed by its numeric code, from 1 for "common" to 8 for
	 * "ja".
	 */
	public static final int Udw2LangCode_Common					= 1;
	public static final String Udw2LangCodeStr_KO		    	= "ko";
	public static final int Udw2LangCode_KO						= 2;
	public static final String Udw2LangCodeStr_EN		    	= "en";
	public static final int Udw2LangCode_EN						= 3;
	public static final String Udw2LangCodeStr_VI		    	= "vi";
	public static final int Udw2LangCode_VI						= 4;
	public static final String Udw2LangCodeStr_ID		    	= "id";
	public static final int Udw2LangCode_ID						= 5;
	public static final String Udw2LangCodeStr_ZH_HANS		   	= "zh-hans";
	public static final int Udw2LangCode_ZH_HANS				= 6;
	public static final String Udw2LangCodeStr_ZH_HANT		   	= "zh-hant";
	public static final int Udw2LangCode_ZH_HANT				= 7;
	public static final String Udw2LangCodeStr_JA		    	= "ja";
	public static final int Udw2LangCode_JA						= 8;

	/**
	 * UDW 1 store id code. 
	 */
	public static final int UdwStoreID_Apple = 1;
	/**
	 * UDW 1 ids differ from Localizer.StoreID_* for the same store, e.g. Google is 2 here but 5
	 * there. Olleh AppFree is 17 in both.
	 */
	public static final int UdwStoreID_Google = 2;			// 구글 스토어 아이디 2, 	Udw2StoreID_Google == 12;
	public static final int UdwStoreID_TStore = 3;			// 티스토어 아이디 3.   	Udw2StoreID_TStore == 13;
	public static final int UdwStoreID_Oz = 5;				// OZ 아이디 5.				Udw2StoreID_Oz == 15;
	public static final int UdwStoreID_Olleh = 4;			// 올레 아이디 4.			Udw2StoreID_Olleh == 14;
	public static final int UdwStoreID_Samsung = 6;			// 삼성 아이디6.			Udw2StoreID_Samsung == 16;
	public static final int UdwStoreID_Olleh_AppFree = 17;	// 올레 AppFree 아이디17.	Udw2StoreID_Olleh_AppFree == 17;

	/**
	 * UDW 2 store id code.
	 */
	public static final int Udw2StoreID_Apple 			= 11;					// 애플
	/**
	 * For Apple through Samsung, the UDW 2 id is the UDW 1 id plus ten, e.g. Google 2 becomes 12;
	 * Olleh AppFree stays 17.
	 */
	public static final int Udw2StoreID_Google 			= 12;					// 구글 스토어 아이디			UdwStoreID_Google == 2;
	public static final int Udw2StoreID_TStore 			= 13;					// 티스토어 아이디.   			UdwStoreID_TStore == 3;
	public static final int Udw2StoreID_Oz 				= 15;					// OZ 아이디.				UdwStoreID_Oz == 5;
	public static final int Udw2StoreID_Olleh 			= 14;					// 올레 아이디.				UdwStoreID_Olleh == 4;
	public static final int Udw2StoreID_Samsung 		= 16;					// 삼성 아이디.				UdwStoreID_Samsung == 6;
	public static final int Udw2StoreID_Olleh_AppFree 	= 17;					// 올레 AppFree 아이디.		UdwStoreID_Olleh_AppFree == 17;
	public static final int Udw2StoreID_NStore		    = 18; 					// 엔스토어. 
	public static final int Udw2StoreID_Taobao 			= 19; 					// 타오바오(중국).
	public static final int Udw2StoreID_Apple_CN 		= 20;					// 애플 (중국).
	public static final int Udw2StoreID_Apple_TW 		= 21; 					// 애플(대만).
	public static final int Udw2StoreID_Google_TW		= 22; 					// 구글(대만)
	public static final int Udw2StoreID_Cayenne_TW	 	= 23;					// 카엔(대만). 
	public static final int Udw2StoreID_KakaoGameShop 	= 24;					// 카카오게임샵.
	/**
	 * The only negative store id.
	 */
	public static final int Udw2StoreID_Miniclip	 	= -1;					// 미니클립.
	
	public static final int Udw2StoreID_Etc		 		= 99;					// 그외

	/**
	 * UDW 1 Store Name.
	 */
	public static final String StoreName_Apple 	= "store_apple";
	public static final String StoreName_Google = "store_google";
	public static final String StoreName_TStore = "store_tstore";
	public static final String StoreName_Oz 	= "store_oz";
	public static final String StoreName_Samsung= "store_samsung";				// 삼성
	public static final String StoreName_Olleh_AppFree	= "store_olleh_appfree";// 올레 AppFree
	/**
	 * Same name string as Localizer.StoreName_Kakao_Iap; its UDW 2 id 24 equals
	 * Localizer.StoreID_Kakao_Iap.
	 */
	public static final String StoreName_KakaoGameShop = "store_kakao_iap";		// 카카오게임샵 
	public static final String StoreName_Olleh 	= "store_olleh";				// 올레 마켓
	public static final String StoreName_Google_TW	= "store_google_tw";		// 구글(대만)
	public static final String StoreName_Miniclip		= "store_miniclip";		// 미니클립.
	/**
	 * Apple TW and Apple CN share the same name string, so a lookup by name cannot tell them
	 * apart.
	 */
	public static final String StoreName_Apple_TW	= "??";						// 애플(대만)
	public static final String StoreName_Apple_CN	= "??";						// 애플(중국)
	public static final String StoreName_Taobao		= "store_taobao";			// 타오바오
	public static final String StoreName_NStore		= "store_nstore";			// 엔스토어
	public static final String StoreName_Cayenne_TW	= "store_cayenne_tw";		// 카엔(대만)
	public static final String StoreName_Etc		= "store_etc";				// 그 외
	
/**
 * UDW 업데이트 URL
 */
public static final String UpdateCheckUrlPostFix = "/1/updatechecker.aspx?ssn=%d&" +
        "bundleid=%s&" +
        "market=%d&" +
        "version=%s&" +
        "filesetno=%d";

/**
 * 기본 언어 코드
 */
public static final String Language_Default = "ko";

}
