package com.dalritra.gof2d.sys;

public class GofDefine {
	
	// touch
	static public final int TOUCH_MIN_MSEC_FOR_MOVE_EVENT	= 18;
	static public final int TOUCH_UNIT_SIZE					= 10;
	static public final int TOUCH_SESSION_MAX     			= 6;
	static public final int TOUCH_EVENT_MAX					= 16;
	static public final int TOUCH_OUTPUT_BUFFER_MAX			= 161;
	
	//touch event
	static public final int _TOUCH_EVT_NONE       = 0;
	static public final int _TOUCH_EVT_PRESSED    = 1;
	static public final int _TOUCH_EVT_RELEASED   = 2;
	static public final int _TOUCH_EVT_MOVED      = 4;
	static public final int _TOUCH_EVT_CANCELED   = 16;
	
	
	
	// n2h file bridge 용 
	static public final int J_FILE_NOT_FOUND = -1;
	static public final int J_FILE_IN_BUNDLE = 1;
	static public final int J_FILE_IN_DOCUMENT = 2;
	
	
	/* Resource fields */
	static public final String RESFIELD_SUPPRESS_HD = "fl_suppresshddevices";
	static public final String RESFIELD_ALLOW_HD_DISPLAY = "fl_allow_hd_display";
	
	
	// gio 
	static public final String GOF_PACKAGE_NAME 	= "com.dalritra.funterlib";
	static public final String DESKTOP_TASK_NAME 	= "com.sec.android.app.launcher";
	static public final String GOF_INTENT_ID_PUSHMSG = "gofpush";  // and etc internal msg

	//------------------------------------
	// For GCM
	//------------------------------------
	
	static public final int	NOTIFICATION_ID_FOR_GOF_APP = 1234; // 임의로 정의

	static public final String	PREF_GCM_sREGID      = "xx_gcmid";
	static public final String	PREF_GCM_iVERCODE    = "xx_gcmvc";
	static public final String	PREF_APP_iVERCODE    = "xx_avc";

	
	// dana2 기본 GCM fields
	static public final String GCMFIELD_BADGE 		= "badge";
	static public final String GCMFIELD_ALERT 		= "alert";
	static public final String GCM_GHOSTFIELD_APP 	= "app";

	//dana2 에서 이 키가 "" 이고 val이 true면 Notification으로 등록된거다. (GCM에도 그런정보가 있나보다. GCM Bundle에도 extra가 있나?)
	static public final String GCM_OPTKEY_FROM_NOTIFICATION = "from_noti";

	
	// "_" + "cmd"  게임포유관련에서는 _cmd를 통해 명령을 내린다. _는  예약어와 게임이름과 구분하기 위해서
	static public final String GCMFIELD_GAME4U_CMD			= "_cmd";  

	// Gio 명령을 받는 필드
	static public final String GCMFIELD_GOF_CMD				= "fttcmd"; 
	// Gio 명령의 데이터
	static public final String GCMFIELD_GOF_DATA			= "fttdata";

	//필드로서 타이틀 표시
	static public final String GCMFIELD_GOF_TITLE 			= "fttbar";
	
	//필드로서 이미지 표시
	static public final String GCMFIELD_GOF_IMAGE_URL 		= "fttimagesrc";

	//필드로 UI 스타일을 준다.
	// fttstyle = ( bc:&0xFF2345 ;tc:&0xFFAAAA ) 식으로 줘야한다.
	static public final String GCMFIELD_GOF_STYLE 			= "fttstyle";
	/**
	 * These are key prefixes inside the fttstyle value, for example "bc:&0xFF2345" sets the title
	 * color.
	 */
	static public final String GCMFIELD_GOF_STYLE_TITLE_COLOR = "bc:";
	static public final String GCMFIELD_GOF_STYLE_TEXT_COLOR  = "tc:";
	
	//GCM CMD field
	static public final int GCM_ACTION_POPUP 			= 0x02;
	static public final int GCM_ACTION_POPUP_WITH_URLLINK = 0x03;
	static public final int GCM_ACTION_POPUP_WITH_DATA	= 0x04;

	// Action Result 카드.  필요없을 경우 OK로 표시. 최대 3개 정도만 권장
	static public final int GCM_ACTION_RESULT_MASK 		= 0xf0;
	static public final int GCM_ACTION_RESULT_OK 			= 0x0; 
	static public final int GCM_ACTION_RESULT_OK_CANCEL 	= 0x1 << 4; 
	static public final int GCM_ACTION_RESULT_CANCEL_OK 	= 0x2 << 4; // 여기에는 Cancel OK 등이 오고, 나머지는 폐기
	
	static public final int GCM_ACTION_MASK 				= 0x0f;
	static public final int GCM_ACTION_TOAST 				= 0x01;  // 상단에 아주 잠깐동안 떴다가 사라지는 토스트
	static public final int GCM_ACTION_GHOST 				= 0x05; //백그라운드에서 실행할 커맨드 (value : app:name)
	static public final int GCM_ACTION_GHOST_INSTALLCHECK	= 0x10; //백그라운드에서 실행할 커맨드 (value : app:name)
	static public final int GCM_ACTION_GHOST_REPORT_APP 	= 0x20;  //백그라운드에서 등록된 모든 app의 이름과 설치정보를 전송

	//----------------------------
	// Web Dialog Define
	//----------------------------
	// Dialog 라고 되어있지만 Activity 처럼 쓰는거다.
	// 참고로 Dialog의 경우 text link(http:// tel: ) 등의 spannable link가 인식되지 않는다. 따라서 사용하려면
	// 혼자 처리해야 한다.
	static public final int GUIKEY_NATIVE_BASE = 1000;  // 여기 값을 다르게 해서 app쪽에 겹치지 않도록.
	static public final int GUIKEY_DEFAULT_WEBVIEW = 1;
	
	static public final String RES_DRAWABLE_WEBVIEW_CLOSE = "close"; // webview 용 닫기 버튼
	

	
	// Activity Result 처리
	static public final int ACTIVITY_HID_MIN_FOR_LIBRARY = 1000;
	static public final int ACTIVITY_HID_ADDRESSBOOK = ACTIVITY_HID_MIN_FOR_LIBRARY + 1;
	static public final int ACTIVITY_HID_IAP = ACTIVITY_HID_MIN_FOR_LIBRARY + 2;
	static public final int ACTIVITY_HID_KAKAO = ACTIVITY_HID_MIN_FOR_LIBRARY + 900;
	static public final int ACTIVITY_HID_NAVER_LINE = ACTIVITY_HID_MIN_FOR_LIBRARY + 901;

	
	//디폴트 IAP용 카테고리 묶음 ( pref name으로 ) 명칭
	static public final String PREF_IAP_CATEGORY = "fttiap";
	/**
	 * Each prefix is joined with a purchase key to form one entry in the "fttiap" preference
	 * group.
	 */
	static public final String PREF_IAP_KEY_SIGNED_DATA = "sd-";
	static public final String PREF_IAP_KEY_SIGNATURE = "sig-";
	static public final String PREF_IAP_KEY_TID = "tid-";



	//anonymous 도 나중에 hid를 허용해야 할것 같다.
	static public final int ACTIVITY_HID_BASE_FOR_APP = 2000; 

}
