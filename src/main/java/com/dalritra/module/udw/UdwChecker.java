/*
 * Runs one update-check GET request at a time and keeps its parsed result. requestUpdateCheck
 * builds the URL from UDWService values plus the stored fileSetVersion for the current language.
 * It then moves to the REQUEST state and sends the request asynchronously. The HTTP callback
 * parses the JSON reply, sets a success or failure state and notifies the listener. The caller
 * then reads the outcome through processResult, which returns the checker to READY. getPreUrl
 * picks the server prefix either from the configured server URL or from resource arrays indexed by
 * package name.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.content.Context;

import com.dalritra.gof2d.http.GofHttpService;
import com.dalritra.gof2d.http.IHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDW 업데이트 체크를 실행하는 클래스
 */

class UdwChecker{
	/**
	 * States above 0 mean in flight, and 0 or below mean finished. isEndWork depends on this
	 * split, so any new busy state must be positive.
	 */
	static final public int STATE_READY = 0;
	static final public int STATE_UDW_ON_SUCESS_SO_NATIVE_RESUME = -5;
	static final public int STATE_UPDATE_CHECK_REQUEST = 1;
	static final public int STATE_UPDATE_CHECK_ON_FAIL = -1;
	static final public int STATE_UPDATE_CHECK_ON_SUCCES = -2;
	
	private static UdwChecker mInstance = null;
	
	/**
	 * Holds the listener passed to requestUpdateCheck. The callbacks use the captured parameter,
	 * which is the same reference.
	 */
	private UdwListener resultListener;
	private int state = STATE_READY;
	/**
	 * The result fields are overwritten only by a parse. A later failure leaves the values from an
	 * earlier reply in place.
	 */
	private int mUpdateCheckResultCode = 0;
	private String mUpdateCheckResultMsg = "";
	private String mUpdateCheckResultUrl = "";
	
	/**
	 * Created lazily, with no locking. releaseInstance drops it, so the next call starts again at
	 * READY.
	 */
	static public UdwChecker getInstance() {
		if (null == mInstance) {
			mInstance = new UdwChecker();
		}
		
		return mInstance;
	}

	/**
	 * 리소스의 해제
	 */
	static public void releaseInstance() {
		mInstance = null;
	}
	
	private UdwChecker(){}

	public void setReady() {
		state = STATE_READY;
	}
	
	/**
	 * Example: REQUEST (1) gives false, while READY (0), FAIL (-1) and SUCCESS (-2) give true.
	 */
	public boolean isEndWork() {
		if (state <= STATE_READY) {
			return true;
		}
		
		return false;
	}
	
	public int getUpdateCheckResultCode() {
		return mUpdateCheckResultCode;
	}
	
	public String getUpdateCheckResultMsg() {
		return mUpdateCheckResultMsg;
	}
	
	public String getUpdateCheckResultUrl() {
		return mUpdateCheckResultUrl;
	}
	
	/**
	 * Returns false only after a failure; success just logs the code. The state is always reset to
	 * READY, even while a request is still pending.
	 */
	public boolean processResult(Activity activity) {
		boolean isNoError = true;
		
		switch (this.state) {
		case(STATE_UPDATE_CHECK_ON_SUCCES): {
			UDWService.Log("[UPDATE ABLE: " + getUpdateCheckResultCode() + "]");
			break;
		} 
		case(STATE_UPDATE_CHECK_ON_FAIL): {
			isNoError = false;
			break;
		} 
		default: {
			UDWService.Log("[processResult: do noting!!]");
		}
		}
		this.state = STATE_READY;
		return isNoError;
	}
	
	public void requestUpdateCheck(UdwListener resultListener) {
		// A finished request also blocks new ones until processResult or setReady resets the
		// state.
		if (state != STATE_READY) {
			UDWService.Log("are you crazu?!!");
			return;
		}

		// Arguments in order: serial number, lowercased package name, the second-table store id,
		// version name, and the stored file-set version under a key such as "fileSetVersion_en".
		String requestUdcUrl = String.format(getUpdateCheckUrl(), UDWService.getInstance().getSSN(), UDWService.getInstance().getAppPackageName(), UDWService.getInstance().getUdw2StoreID(), UDWService.getInstance().getAppVersionName(),
				SharedPreferenceManager.prefManager.getappversionPref("fileSetVersion_" + UDWService.getInstance().getLangCode()));
		UDWService.Log(requestUdcUrl);
		
		this.resultListener = resultListener;
		// Set before sending, so isEndWork reports busy until a callback sets a terminal state.
		state = STATE_UPDATE_CHECK_REQUEST;
		
		// Asks for a text result. Only the String overload of httpDidFinishLoading parses the
		// body; the byte[] overload just logs.
		GofHttpService.setResultAsByteArray(false);
		GofHttpService.asyncRequestWithGet(0, requestUdcUrl, new IHttpListener() {

			@Override
			public void httpDidReceiveResponse(int arg0, int arg1, Object arg2) {
				UDWService.Log("[httpDidReceiveResponse]");
			}

			@Override
			public void httpDidReceiveData(int arg0, int arg1) {
				UDWService.Log("[httpDidReceiveData]");
			}

			@Override
			public void httpDidFinishLoading(int arg0, byte[] arg1, int arg2) {
				UDWService.Log("[httpDidFinishLoading]");
			}

			@Override
			public void httpDidFinishLoading(int arg0, String arg2) {
				UDWService.Log("[httpDidFinishLoading: arg0=" + arg0 +", arg2=" + arg2 + "]");
				
				// arg2 클라이언트 처리
				try {
					// The body must be a JSON object with an int "Code" and string "Msg" and
					// "Url". Fields are assigned in that order, so a missing "Url" still leaves
					// Code and Msg updated before the failure path runs.
					JSONObject jobj = new JSONObject(arg2);
					mUpdateCheckResultCode = jobj.getInt("Code");
					mUpdateCheckResultMsg = jobj.getString("Msg");
					mUpdateCheckResultUrl = jobj.getString("Url");
					
					UDWService.Log("[httpDidFinishLoading: url: " + mUpdateCheckResultUrl);
					
				} catch (JSONException e) {
					e.printStackTrace();
					state = STATE_UPDATE_CHECK_ON_FAIL;
					resultListener.onUdwRequestComplete(state);
					return;
				}
				
				state = STATE_UPDATE_CHECK_ON_SUCCES;
				resultListener.onUdwRequestComplete(state);

			}

			@Override
			public boolean httpNoNeedToVerifySSLCerts(int arg0) {
				return false;
			}

			@Override
			public boolean httpSSLCertFingerprintMatches(int sender_key,
					byte[] fingerprint_) {
				return true;
			}

			@Override
			public void httpDidFailWithError(int arg0, String arg2) {
				UDWService.Log("[httpDidFailWithError: arg0=" + arg0 +", arg2=" + arg2 + "]");
				// Same outcome as a parse failure: state -1 is passed to the listener.
				state = STATE_UPDATE_CHECK_ON_FAIL;
				resultListener.onUdwRequestComplete(state);
			}

			// 응답은 2개지만 처리는 1개로 처리.
			@Override
			public void httpDidFinishError(int sender_key, String emsg) {
				UDWService.Log("[httpDidFinishError: sender_key=" + sender_key + ", emsg" + emsg + "]");
				state = STATE_UPDATE_CHECK_ON_FAIL;
				resultListener.onUdwRequestComplete(state);
				
			}
		});
	}
	
	/**
	 * onUdwRequestComplete receives the terminal state: -2 on success or -1 on failure.
	 */
	public interface UdwListener {
		public boolean onUdwShouldBeCompleted(int state, int resultCode);
		public void onUdwRequestComplete(int state);
	};

	public static String getUpdateCheckUrl() {
		// If getPreUrl finds no match it returns "", and the URL is then only the postfix.
		return (getPreUrl() + Constants.UpdateCheckUrlPostFix);
	}
	
	public static String getFilePatchCheckUrl() {
		return (getPreUrl() + Constants.FilePatchCheckUrlPostFix);
	}
	
	/**
	 * The bundle_id_list, udw_address_list and udw_test_address_list arrays must be aligned by
	 * index. For example, a package found at index 2 uses entry 2 of the test or real list. With
	 * duplicate ids the last match wins.
	 */
	public static String getPreUrl() {
		String mPreUrl = "";
		int gameId = -1;
		
		if (UDWService.getInstance().getUdw2LangCode() == Constants.Udw2LangCode_JA) {		// AWS 일때
			mPreUrl = UDWService.getInstance().getServerUrl();
			return mPreUrl;
		} else {
			Context context = UDWService.getInstance().getContext();
			String bundleID = UDWService.getInstance().getAppPackageName();

			// 배열값으로 검색
			String[] arrBundleId = context.getResources()
					.getStringArray(R.array.bundle_id_list);
			for (int i = 0; i < arrBundleId.length; i++) {
				if (bundleID.equals(arrBundleId[i])) {
					gameId = i;
				}
			}

			// bundle ID 같음.
			if (gameId > -1) {
				
				if (UDWService.getInstance().isTest()) {
					// test
					String[] arrTUdwAddree = context.getResources().getStringArray(
							R.array.udw_test_address_list);
					mPreUrl = arrTUdwAddree[gameId];
				} else { 
					// real
					String[] arrUdwAddree = context.getResources().getStringArray(
							R.array.udw_address_list);
					mPreUrl = arrUdwAddree[gameId];
				}
			}
			
			return mPreUrl;			
		}
	}
	
	
	static public String[] getUDWUrlArray() {
		return new String[0];
	}
	
	/**
	 * Returns false only for the two TW stores when the stored file-set version for the current
	 * language is 0. Every other case shows the popup.
	 */
	static public boolean isUseDownloadAlertPopup() {
		
		int fileSetVersion = SharedPreferenceManager.prefManager.getappversionPref("fileSetVersion_" + UDWService.getInstance().getLangCode());
		String storeName = UDWService.getInstance().getStoreName();
		UDWService.Log("fileSetVersion: " + fileSetVersion + " StoreName: " + storeName);
		if ( (Constants.StoreName_Google_TW.equals(storeName) || Constants.StoreName_Cayenne_TW.equals(storeName)) && fileSetVersion == 0) {
			// 대만 스토어이고 fileset이 0( 처음 접속 )일 경우 팝업을 사용하지 않음.
			return false;
		}

		return true;
	}
}
