/*
 * Shows a list of web pages one at a time in a WebView overlay added to a host view group, such as
 * a series of notices. The constructors build an encoded URL list, and loadUrl(int) hands one
 * entry to launchImpl. launchImpl inflates the layout and wires the WebView, close button and "not
 * today" checkbox once, then loads the page. The close button may save a per-URL "hidden today"
 * date in SharedPreferences, then advances through getLaunchidx, which skips URLs hidden today.
 * Close tears the views down on the UI thread and nulls their fields so the next launch rebuilds
 * them; page JavaScript can call back through the bridge only while the shown page is on the
 * loaded URL's host.
 */
package com.dalritra.myView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.http.GofJavaScriptBridge;
import com.dalritra.gof2d.http.GofWebViewSettings;
import com.dalritra.gof2d.http.IJavaScriptBridge;
import com.dalritra.gof2d.http.IWebViewListener;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofDialogProgress;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.util.FttIntegratedNoticeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GLMonWebView implements IJavaScriptBridge  {

	/**
	 * Name of the SharedPreferences file that maps each hidden URL to the yyyyMMdd day on which
	 * the user chose not to see it again.
	 */
	final String prefTag  = "WebviewUrlInfo";
	
	/**
	 * Its Opt bit flags are read by launchImpl and getLaunchidx; when null, every option bit
	 * counts as 0 and the JavaScript bridge stays off.
	 */
	GofWebViewSettings currentViewSetting = null;// 현재 설정
	RelativeLayout myGroup = null;
	ViewGroup root = null;
	MyWebView wv = null;
	Activity ownerActivity = null;
	IFunterMain appMain = null;

	IWebViewListener mListener = null;	

	boolean interactWithJavaScript = true;
	String ownUrl = null;
	// the page shown is on the host of the URL the app loaded
	volatile boolean onOwnPage = true;
	
	ImageButton closeBtn = null;
	ImageButton notShown = null;
	TextView pagetxt = null;
	ImageView check_image = null;
	LinearLayout pageViewLayout = null;
	
	/**
	 * Index into urlList of the page on screen; the close button, notice tap handler and
	 * noticeJump all read or set it.
	 */
	int curUrlIdx = 0;
	int urlNum = 0;
	
	/**
	 * Same order as urlList, so curUrlIdx indexes both; set only by the notice constructor, which
	 * also sets isIntegratedNotice.
	 */
	ArrayList<FttIntegratedNoticeUtil.NoticeInfo> noticeInfos = null;
	ArrayList<String> urlList;
	
	int previousAction = -1;
	boolean isIntegratedNotice = false;
	/**
	 * Position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
	 */
	float touchX = -100;
	float touchY = -100;
	
	public static GLMonWebView createMonWebView( Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings viewSetting, String[] urls, boolean isEncoded ) { 
		return new GLMonWebView( in_owner, root_view, listener, fm, viewSetting, urls, isEncoded );
	}
	
	public static GLMonWebView createMonWebView( Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings viewSetting, ArrayList<FttIntegratedNoticeUtil.NoticeInfo> infos, boolean isEncoded ) { 
		return new GLMonWebView( in_owner, root_view, listener, fm, viewSetting, infos, isEncoded);
	}
	
	/**
	 * Entries are stored as given when isEncoded is true and passed through GofUtil.urlencode
	 * otherwise, so urlList always holds strings that loadUrl(String, true) uses unchanged.
	 * Nothing loads until loadUrl(int) is called.
	 */
	public GLMonWebView( Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings viewSetting, String[] urls, boolean isEncoded ) {
		setValues(in_owner, root_view, listener, fm, viewSetting);
		
		urlList = new ArrayList<String>();
		if(isEncoded) {
			for (String url : urls) {
				urlList.add(url);
			}
		} else {
			for (String url : urls) {
				urlList.add(GofUtil.urlencode(url));
			}
		}
		urlNum = urlList.size();
	}
	
	/**
	 * Same as the array constructor but takes each notice's url; the infos list is copied so that
	 * indexes stay aligned with urlList.
	 */
	public GLMonWebView( Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings viewSetting, ArrayList<FttIntegratedNoticeUtil.NoticeInfo> infos, boolean isEncoded) {
		setValues(in_owner, root_view, listener, fm, viewSetting);
				
		urlList = new ArrayList<String>();
		if(isEncoded) {
			for (FttIntegratedNoticeUtil.NoticeInfo s : infos) {
				urlList.add(s.url);
			}
		} else {
			for (FttIntegratedNoticeUtil.NoticeInfo s : infos) {
				urlList.add(GofUtil.urlencode(s.url));
			}
		}
		urlNum = urlList.size();
		this.isIntegratedNotice = true;
		this.noticeInfos = new ArrayList<FttIntegratedNoticeUtil.NoticeInfo>(infos);
	}
	
	private void setValues( Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings viewSetting ) {
		currentViewSetting = viewSetting;
		ownerActivity = in_owner;
		mListener = listener;
		appMain = fm;
		root = root_view;
	}
	
	/**
	 * -1 closes the view, matching getLaunchidx's "nothing left" result; any other value must be a
	 * valid index or get throws.
	 */
	public void loadUrl(int urlIdx) {
		if(urlIdx == -1) {
			Close("");	
		} else {
			curUrlIdx = urlIdx;
			loadUrl(urlList.get(urlIdx), true);
		}
	}
	
	private void loadUrl( String url, boolean in_is_encoded ) {
		String s_url = ( in_is_encoded ) ? url : GofUtil.urlencode( url );
		launchImpl( s_url );
	}
	

	
	/**
	 * Each widget is set up only while its field is null, so repeated launches reuse it. After
	 * Close nulls the fields, the next call inflates and wires everything again.
	 */
	private void launchImpl( String aUrl ) {		
		final Activity activity = ownerActivity;
		if ( currentViewSetting != null ) {
			if ( (currentViewSetting.Opt & GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK) == GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK ) {
			}
			if ( currentViewSetting.Area != null ) {
			}
		}

		// The bridge is only enabled with non-null settings that lack OPT_IGNORE_JS_INTERFACE.
		interactWithJavaScript = (currentViewSetting != null && (currentViewSetting.Opt & GofWebViewSettings.OPT_IGNORE_JS_INTERFACE) == 0 );
		int view_opt = currentViewSetting == null ? 0 : currentViewSetting.Opt;
		// This option hides the checkbox button and makes getLaunchidx wrap around instead of
		// skipping hidden URLs.
		boolean notShownToday = (currentViewSetting != null && GofWebViewSettings.OPT_NOT_SHOWN_TODAY == (currentViewSetting.Opt & GofWebViewSettings.OPT_NOT_SHOWN_TODAY));
		MyLog.d("launchImpl notShownToday = " + notShownToday);
		
		// -------------------------------------------------
		// 루트에 고유의 그룹을 추가한다.
		// -------------------------------------------------
		if (myGroup == null) {
			int myLayoutId = FunteroMain.getResId("layout", "my_monwebview");
			myGroup = (RelativeLayout) View.inflate(activity, myLayoutId, null);			
			root.addView(myGroup);
		}
		
		// -------------------------------------------------
		// 단일접근. 지우기전까지 웹뷰는 한개다.
		// -------------------------------------------------
		if (wv == null) {
			
			int myWebviewId = FunteroMain.getResId("id", "webview_mon");
			// The WebView and buttons are looked up through the activity, so this relies on
			// myGroup having been attached to root just above.
			wv = (MyWebView) ownerActivity.findViewById(myWebviewId);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setVerticalScrollBarEnabled(true);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings().setDefaultTextEncodingName("EUC_KR");
			wv.getSettings().setSupportZoom(false);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setBuiltInZoomControls(false);
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.setBackgroundColor(currentViewSetting == null ? Color.WHITE : currentViewSetting.bgColor);
			wv.setVerticalScrollbarOverlay(true); // 세로 스크롤
			wv.getSettings().setLoadWithOverviewMode(true);
            wv.requestFocus(View.FOCUS_DOWN);

			wv.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					
					MyLog.d("Webview touched1. event.getActionMasked() = " + event.getActionMasked() + ", event.getAction() = " + event.getAction() + ", previous action = " + previousAction);
					
					// Records where the finger went down for the tap test on release.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						touchX = event.getX();
						touchY = event.getY();
					}
					
					// 통합 공지에서 탭(이동 거리 10 미만)하면 공지 링크를 연다.
					if(isIntegratedNotice && event.getAction() == MotionEvent.ACTION_UP && 10 > Math.abs(touchX - event.getX()) && 10 >  Math.abs(touchY - event.getY())){
						MyLog.d("Webview touched4");
						// A null or empty link makes the tap do nothing; otherwise the link opens
						// in another activity through ACTION_VIEW.
						if(noticeInfos.get(curUrlIdx).link != null && !noticeInfos.get(curUrlIdx).link.equals("")){
							MyLog.d("Webview touched5");
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticeInfos.get(curUrlIdx).link));					
							ownerActivity.startActivity(intent);
						}
					}
					previousAction = event.getAction();
					// Returning false leaves the WebView free to handle the same touch, such as
					// scrolling.
					return false;
				}
			});

			// The option bits are captured once, when the WebView is first wired, for use inside
			// the client callbacks.
			final int viewOptCopy = view_opt;
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Recomputed at every page start; jsOnClose and jsCallAppMethod only act while
					// this is true.
					onOwnPage = GofUtil.sameHost(url, ownUrl);
					boolean cancelable = (viewOptCopy & GofWebViewSettings.OPT_ALLOW_CANCELABLE) != 0;
					if ( cancelable ) {
						// A cancelable indicator closes the whole view when the user cancels it.
						GofDialogProgress.showIndicator(activity, false, true, new GofDialogProgress.ICancelListener() {
							public void onCanceled() {
								Close("");
							}		
						} );
					} else {
						GofDialogProgress.showIndicator(activity, false, false, null );
					}					
					if ( mListener != null ) {
						mListener.onPageLoadStart(url);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from loading the link. Because checkUrl
					// starts true, OPT_PREVENT_LINK blocks every navigation, and
					// OPT_LINK_TO_BROWSER opens the link outside while this page stays. Otherwise
					// the listener decides, and with no listener the result is false, so the
					// WebView loads it.
					boolean checkUrl = true;
					if( ( viewOptCopy & GofWebViewSettings.OPT_PREVENT_LINK ) == 0 ) {//url 필터링 사용
						if ( ( viewOptCopy & GofWebViewSettings.OPT_LINK_TO_BROWSER ) != 0 ) {// 외부 브라우저로 열기
							GofManager.getInstance().openUrlWithBrowser(url);
						} else {
							checkUrl = mListener != null ? mListener.onShouldStartLoad( url ) : false;
						}
					}
					return checkUrl;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The indicator is hidden on both finish and error, so a failed load does not
					// leave it showing.
					GofDialogProgress.hideIndicator();
					if ( mListener != null ) {
						mListener.onPageLoadFinish(url);
					}

				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					GofDialogProgress.hideIndicator();
					if ( mListener != null ) {
						// The error description is not passed on; the listener receives an empty
						// string.
						mListener.onPageError( failingUrl, errorCode, "" );
					}
				}
			});
			
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					return false;
				}
				
				public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
					return false;
				}
				
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
					return false;
				}				
			});

			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.setInitialScale(1);
			
			if ( interactWithJavaScript ) {
				// Page scripts reach this object as "android", and their calls come back as
				// jsOnClose and jsCallAppMethod.
				wv.addJavascriptInterface(new GofJavaScriptBridge(this), "android");
			}
		}

		if(closeBtn == null) {
			int closeBtnId = FunteroMain.getResId("id", "btn_close_mon");
			closeBtn = (ImageButton) ownerActivity.findViewById(closeBtnId);

			closeBtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					// Closing with the box ticked records today for the current URL; the box is
					// then cleared for the next page.
					if(check_image.getVisibility() == View.VISIBLE) {
						WebviewUrlInfo urlInfo = new WebviewUrlInfo(urlList.get(curUrlIdx));
						saveUrlInfo(urlInfo);
					}
					check_image.setVisibility(View.INVISIBLE);
					// The last index closes the view; otherwise getLaunchidx finds the next URL
					// not hidden today. With three URLs, closing index 0 while index 1 is hidden
					// gives getLaunchidx(1) = 2.
					if(curUrlIdx == urlList.size() - 1) {
						Close("");
					} else {
						curUrlIdx = getLaunchidx(curUrlIdx + 1);
						if(curUrlIdx == -1) { // 더 보여줄 url이 없음
							Close("");
						} else { //다음 url 보여주기
							loadUrl(curUrlIdx);			
						}
					}
				}
			});
		}
		
		if(notShown == null) {
			int notShownId = FunteroMain.getResId("id", "btn_shown_check_mon");
			notShown = (ImageButton) ownerActivity.findViewById(notShownId);
			// With the checkbox button hidden and no listener set, check_image never becomes
			// visible, so nothing is saved.
			if(notShownToday) {
				notShown.setVisibility(View.INVISIBLE);
			} else {
				notShown.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(check_image.getVisibility() == View.VISIBLE) {
							check_image.setVisibility(View.INVISIBLE);
						} else {
							check_image.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			
		}
		
		if(check_image == null) {
			int checkImageId = FunteroMain.getResId("id", "check_image_mon");
			check_image = (ImageView)ownerActivity.findViewById(checkImageId);
			// Each new build starts unchecked.
			check_image.setVisibility(View.INVISIBLE);
			
		}
		
		// -------------------------------------------------
		// url 로딩
		// -------------------------------------------------
		ownUrl = aUrl;
		// Reset before loading so the JS callbacks work on the first page; onPageStarted
		// recomputes it.
		onOwnPage = true;
		wv.loadUrl(aUrl);
	}

	/**
	 * The back listener is cleared at once and again on the UI thread. The view work runs through
	 * runOnUiThread, so this may be called from the bridge's thread. Nulling the fields makes the
	 * next launchImpl rebuild, and onDismiss fires after the group is removed.
	 */
	public void Close( final String closeArg ) {
		appMain.setBackButtonListener(null);
		ownerActivity.runOnUiThread(new Runnable() {
			public void run() {
				appMain.setBackButtonListener(null);
				root.removeView(myGroup);
				wv = null;
				myGroup = null;
				closeBtn = null;
				notShown = null;
				check_image = null;

				if ( mListener != null ) {
					mListener.onDismiss(closeArg);
				}
			}
		});
	}

	
	/**
	 * Only a page on the loaded URL's host can close the view.
	 */
	public void jsOnClose(String arg0) {
		if ( onOwnPage )
			this.Close(arg0);	
	}

	@Override
	public void jsCallAppMethod(String method, String arg) {
		if ( interactWithJavaScript && onOwnPage && mListener != null ) {
			try {
				// noticeJump switches to the given URL index on the UI thread, as the bridge calls
				// from its own thread, and is not forwarded to the listener. A non-numeric argument
				// throws, is swallowed, and the call falls through to onJavaScriptCall, as does an
				// index outside the list. An index of -1 closes the view.
				if (method.equals("noticeJump") && currentViewSetting != null) {
					final int idx = Integer.valueOf(arg);
					if (idx >= -1 && idx < urlList.size()) {
						ownerActivity.runOnUiThread(new Runnable() {
							public void run() {
								loadUrl(idx);
							}
						});
						return;
					}
				}
			} catch (Exception e) {
				
			}
			
			// Reached for every method except a noticeJump with a valid index.
			mListener.onJavaScriptCall(method, arg);
		}
	}	
	
	
	/**
	 * Keys the entry by the URL and stores the day string; commit writes it synchronously.
	 */
	private void saveUrlInfo(WebviewUrlInfo urlInfo){	
		SharedPreferences saveUrl = FunteroMain.getMainActivity().getSharedPreferences(prefTag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saveUrl.edit();
		
		editor.putString(urlInfo.getUrl(), urlInfo.getyyyymmdd()); 
		editor.commit(); 
	}
	
	/**
	 * "-1" is the default meaning no entry, so the URL is shown. An entry equal to today's string
	 * hides the URL. An entry from any other day is removed and the URL shown again, so a hide
	 * lasts only for the day it was saved.
	 */
	private boolean isShow(String inUrl){
		
		SharedPreferences saveUrl = FunteroMain.getMainActivity().getSharedPreferences(prefTag, Context.MODE_PRIVATE);
		String storeTime = saveUrl.getString(inUrl, "-1");
		if(!storeTime.equals("-1")){
			String now = getNowTimeString();
			if (!now.equals(storeTime)) {
				removeUrlInfo(inUrl, saveUrl.edit());
			}else{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Empty list gives -1. With OPT_NOT_SHOWN_TODAY the index wraps: four URLs and pinidx 5 give
	 * 1. Otherwise it scans upward from pinidx for the first URL isShow accepts, and returns -1 if
	 * the scan passes the end or starts past it.
	 */
	public int getLaunchidx(int pinidx){
		
		if(urlList.size() == 0) { 
			MyLog.d("[GLMonWebview] urlList.size() == 0");
			return -1;
			}
		int inidx = pinidx;
		if (currentViewSetting != null && GofWebViewSettings.OPT_NOT_SHOWN_TODAY == (currentViewSetting.Opt & GofWebViewSettings.OPT_NOT_SHOWN_TODAY)) { // 오늘 하루 안보기 버튼이 없는 경우 순환
			inidx = pinidx % urlList.size();
		} else { 
			if (inidx < urlList.size()) {
				while (inidx != urlList.size()) { // 오늘 숨기지 않은 첫 url을 찾는다
					if (isShow(urlList.get(inidx))) {
						return inidx;
					}
					inidx++;
				}
			}
			return -1;
		}
		
		return inidx;
	}
	
	private void removeUrlInfo(String inUrl, SharedPreferences.Editor edit){		
		edit.remove(inUrl).commit();
	}
	

	/**
	 * The day string uses the default time zone and is compared as plain text by isShow.
	 */
	private String getNowTimeString() {
		SimpleDateFormat format = new SimpleDateFormat ("yyyyMMdd");
		Date now = new Date();
		
		return format.format(now);
	}
	
	/**
	 * Pairs a URL with the day string taken when the object is created; saveUrlInfo stores only
	 * those two values.
	 */
	class WebviewUrlInfo{
		
		private String url;
		private int notShown;
		private String yyyymmdd;		
		
		public WebviewUrlInfo(String inUrl){
			url = inUrl;
			notShown = 1;			
			yyyymmdd = getNowTimeString();
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getNotShown() {
			return notShown;
		}

		public void setNotShown(int notShown) {
			this.notShown = notShown;
		}

		public String getyyyymmdd() {
			return yyyymmdd;
		}

		public void setyyyymmdd(String yyyymmdd) {
			this.yyyymmdd = yyyymmdd;
		}
	}
}
