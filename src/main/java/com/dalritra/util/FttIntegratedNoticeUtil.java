/*
 * Fetches event and notice lists from a server URL built from resource strings and hands them to a
 * listener. getIntegratedNoticeInfos stores the listener on the singleton, formats the request URL
 * and starts an asynchronous GET. The text-response callback parses the JSON into a map under
 * KEY_EVENT and KEY_NOTICE and calls onIntegratedNoticeFinish. Parse errors and transport failures
 * call onIntegratedNoticeFailed instead. The listener is a single field, so a second request
 * started before the first answers replaces it, and both answers reach the newer listener.
 */
package com.dalritra.util;

import android.app.Activity;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.http.GofHttpService;
import com.dalritra.gof2d.http.IHttpListener;
import com.dalritra.localizer.Localizer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FttIntegratedNoticeUtil {

	public static final String KEY_EVENT      = "Event";
	public static final String KEY_NOTICE     = "Notice";

	private static FttIntegratedNoticeUtil integratedNoticUtil = null;

	private IIntegratedNoticeUtilListener listener = null;
	private int mode = 0;

	/**
	 * String.format fills this in order: the SSN from Localizer, then the country, market and
	 * language codes. The base URL resource must not hold format specifiers of its own, or they
	 * would take these arguments first.
	 */
	public String IntegratedNoticeRequestUrlPostFix = "?ssn=%d&country=%s&market=%s&lang=%s";


	/**
	 * 공지사항열기  완료 콜백 리스너
	 *
	 */
	public static interface IIntegratedNoticeUtilListener {
		/**
		 * 완료콜백 함수.
		 *
		 */
		public void onIntegratedNoticeFinish(HashMap<String, ArrayList<NoticeInfo>> infos);
		public void onIntegratedNoticeFailed();
	}

	public class NoticeInfo {
		public String url;
		public String link;
	}

	public static FttIntegratedNoticeUtil getInstance() {
		if (integratedNoticUtil == null) {
			Activity activity = FunteroMain.getMainActivity();
			if (activity == null) {
				return null;
			}
			integratedNoticUtil = new FttIntegratedNoticeUtil();
		}
		return integratedNoticUtil;
	}

	public FttIntegratedNoticeUtil() {
	}

	/**
	 * 통합공지사항 URL 얻기
	 */
	public void getIntegratedNoticeInfos(IIntegratedNoticeUtilListener inListener) {
		startgetIntegratedNoticeUrls(inListener);
	}

	/**
	 * 통합공지사항 URL 얻기 시작
	 */
	private void startgetIntegratedNoticeUrls(IIntegratedNoticeUtilListener inListener) {
		listener = inListener;
		getIntegratedNoticeUrls();
	}

	/**
	 * 통합공지사항 URL 얻기.
	 */
	private void getIntegratedNoticeUrls() {
		String requestUrl = FunteroMain.getResString("string", "integrated_notice_url");
		requestUrl += IntegratedNoticeRequestUrlPostFix;

		requestUrl = String.format(requestUrl,
				Localizer.getSSN(),
				FunteroMain.getResString("string", "integrated_notice_country_code"),
				FunteroMain.getResString("string", "integrated_notice_market_code"),
				FunteroMain.getResString("string", "integrated_notice_lang_code"));

		// Only the String overload of httpDidFinishLoading parses the response, so results are
		// asked for as text rather than as a byte array.
		GofHttpService.setResultAsByteArray(false);
		GofHttpService.asyncRequestWithGet(0, requestUrl, new IHttpListener() {

			@Override
			public void httpDidReceiveResponse(int sender_key, int http_res_code, Object response_ojb) {
			}

			@Override
			public void httpDidReceiveData(int sender_key, int len) {
			}

			@Override
			public void httpDidFinishLoading(int sender_key, byte[] data_, int dlen) {
			}

			@Override
			public void httpDidFinishLoading(int sender_key, String data_) {
				try {
					JSONObject jobj = new JSONObject(data_);
					HashMap<String, ArrayList<NoticeInfo>> noticeInfos = new HashMap<String, ArrayList<NoticeInfo>>();
					// Makes two passes, one per top-level key. The response must have both an
					// Event and a Notice object, each with a List array; otherwise getJSONObject
					// throws and the listener gets onIntegratedNoticeFailed, not partial results.
					// For example,
					// {"Event":{"List":[{"URL":"a","Link":"b"}]},"Notice":{"List":[]}} yields one
					// event entry and an empty notice list.
					for (int i = 0; i < 2; ++i) {
						JSONArray jarray;
						String key;
						if (i == 0) {
							jarray = jobj.getJSONObject(KEY_EVENT).getJSONArray("List");
							key = KEY_EVENT;
						}
						else if (i == 1) {
							jarray = jobj.getJSONObject(KEY_NOTICE).getJSONArray("List");
							key = KEY_NOTICE;
						}
						else{
							return;
						}

						ArrayList<NoticeInfo> list = new ArrayList<NoticeInfo>();
						for (int j = 0; j < jarray.length(); ++j) {
							NoticeInfo noticeInfo = new NoticeInfo();
							JSONObject obj = jarray.getJSONObject(j);
							// getString throws when URL or Link is missing, so a single bad entry
							// fails the whole response.
							noticeInfo.url = obj.getString("URL");
							noticeInfo.link = obj.getString("Link");

							list.add(noticeInfo);
						}
						noticeInfos.put(key, list);
					}

					listener.onIntegratedNoticeFinish(noticeInfos);
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					listener.onIntegratedNoticeFailed();
				}
				catch( Exception e )
				{
					e.printStackTrace();
					listener.onIntegratedNoticeFailed();
				}
			}

			@Override
			public void httpDidFinishError(int sender_key, String errmsg) {
			}

			@Override
			public void httpDidFailWithError(int sender_key, String errmsg) {
				listener.onIntegratedNoticeFailed();
			}

			@Override
			public boolean httpSSLCertFingerprintMatches(int sender_key, byte[] fingerprint_) {
				return true;
			}

			@Override
			public boolean httpNoNeedToVerifySSLCerts(int sender_key) {
				return false;
			}
		});
	}

}
