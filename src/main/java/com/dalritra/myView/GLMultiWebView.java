/*
 * Shows a list of URLs one at a time in a web view inside an inflated overlay layout, with
 * previous/next buttons, a page indicator row, a close button and a check box. The constructor
 * stores the URLs, and each loadUrl call goes through launchImpl. On the first launch after the
 * layout is created, launchImpl inflates the layout, finds and configures the views, and caches
 * them in fields; on later launches it only refreshes the indicators and loads the page. Close
 * removes the layout on the UI thread and clears the cached views, so the next launch builds it
 * again. JavaScript bridge calls act only while the current page is on the host of the last loaded
 * URL.
 */
package com.dalritra.myView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the JavaScript bridge callbacks jsOnClose and jsCallAppMethod, which are registered
 * on the web view under the name "android".
 */
public class GLMultiWebView implements IJavaScriptBridge  {
	/**
	 * Settings of the latest launch, which the noticeJump bridge call reuses to load another page.
	 */
	GofWebViewSettings currentViewSetting = null;
	/**
	 * Null while no layout is attached; Close sets it back to null.
	 */
	FrameLayout myGroup = null;
	ViewGroup root = null;
	
	MyWebView wv = null;
	Activity ownerActivity = null;
	IFunterMain appMain = null;
	IWebViewListener mListener = null;
	/**
	 * Recomputed on every launch and false when the settings are null, but the bridge object is
	 * only added when the web view is created.
	 */
	boolean interactWithJavaScript = true;
	/**
	 * The encoded URL of the latest launch; onPageStarted compares page hosts against it.
	 */
	String ownUrl = null;
	// the page shown is on the host of the URL the app loaded
	volatile boolean onOwnPage = true;
	ImageButton nextBtn = null, preBtn = null, closeBtn = null, notShown = null;
	TextView pagetxt = null;
	ImageView check_image=null;
	/**
	 * One indicator per URL, with a spacer between each pair, hence urlNum-1 spacers.
	 */
	ImageView[] pageView = null;
	View[] margin = null;
	LinearLayout pageViewLayout = null;
	
	/**
	 * Index into urlList, kept in 0..urlNum-1 by the buttons and by noticeJump.
	 */
	int curUrlIdx = 0;
	int urlNum = 0;
	
	ArrayList<String> urlList;
	
	/**
	 * Already encoded URLs are copied as given; otherwise each one is URL-encoded, so urlList
	 * always holds encoded URLs.
	 */
	public GLMultiWebView(Activity in_owner, ViewGroup root_view, IWebViewListener listener,IFunterMain fm,
							String[] urls,boolean isEncoded){
		ownerActivity = in_owner;
		mListener = listener;
		appMain = fm;
		root = root_view;		
		urlList = new ArrayList<String>();
		if(isEncoded){
			urlList = new ArrayList<String>(Arrays.asList(urls));
		}
		else {
			for (String url : urls) {			
				urlList.add(GofUtil.urlencode(url));
			}
		}
		urlNum = urlList.size();	
		pageView = new ImageView[urlNum];
		margin = new View[urlNum-1];
	}
	
	public static GLMultiWebView createMulitWebView(Activity in_owner, ViewGroup root_view, IWebViewListener listener,IFunterMain fm,
														String[] urls,boolean isEncoded){
		return new GLMultiWebView(in_owner, root_view, listener,fm,urls,isEncoded);
	}
	
	/**
	 * urlIdx must lie in 0..urlNum-1, or urlList.get throws IndexOutOfBoundsException; the stored
	 * URL is already encoded, so true is passed.
	 */
	public void loadUrl(int urlIdx, final GofWebViewSettings view_setting) {
		curUrlIdx = urlIdx;
		loadUrl(urlList.get(urlIdx), true, view_setting);
	}
	private void loadUrl(String url, boolean in_is_encoded, final GofWebViewSettings view_setting) {
		String encoded_url = in_is_encoded ? url : GofUtil.urlencode(url);
		launchImpl(encoded_url, view_setting);
	}
	// Launch Web Module
	private void launchImpl(final String encoded_url,final GofWebViewSettings view_setting) {
		// Each step below checks its cached field, so a second launch over the same layout only
		// updates the indicators and loads the URL.
		currentViewSetting = view_setting;
		final Activity a = ownerActivity;
		
		final boolean backbuttonCancel =view_setting!=null&&(view_setting.Opt & GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK) != 0; 
		if (view_setting != null && view_setting.Area != null) {
			// A custom view area is not handled.
		}

		interactWithJavaScript = view_setting != null && ((view_setting.Opt & GofWebViewSettings.OPT_IGNORE_JS_INTERFACE) == 0);
		
		// Copied into a final local for the anonymous clients below, which are set only when the
		// web view is created, so they keep the options of that launch.
		final int view_opt = view_setting == null ? 0 : view_setting.Opt;
		
		// True only when the OPT_NOT_SHOWN_TODAY bit is set; it hides the check box button.
		final boolean notShownToday =view_setting!=null&&GofWebViewSettings.OPT_NOT_SHOWN_TODAY==(view_setting.Opt & GofWebViewSettings.OPT_NOT_SHOWN_TODAY);

		MyLog.d("notShownToday = "+notShownToday);
		if(myGroup==null) {
			int mywebviewid = FunteroMain.getResId("layout", "my_multiwebview");
			myGroup = (FrameLayout) View.inflate(a, mywebviewid, null);
			root.addView(myGroup);
			// a new layout: the page views of a removed one are found again below
			check_image = null;
			pagetxt = null;
			pageViewLayout = null;
			pageView = new ImageView[urlNum];
			margin = new View[urlNum-1];
		}
		// The web view is looked up in the activity, which finds it only because the inflated
		// layout was added to root just above.
		if (wv == null) {
			int webviewid = FunteroMain.getResId("id", "webview");
			wv = (MyWebView) ownerActivity.findViewById(webviewid);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setVerticalScrollBarEnabled(true);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings().setDefaultTextEncodingName("EUC_KR");
			wv.getSettings().setSupportZoom(false);

			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setBuiltInZoomControls(false);

			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.setBackgroundColor(view_setting == null ? Color.WHITE : view_setting.bgColor);
			wv.setVerticalScrollbarOverlay(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.requestFocus(View.FOCUS_DOWN);
			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches give the view focus back; returning false lets the web view still
					// handle the event.
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});

			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					super.onPageStarted(view, url, favicon);
					// Recomputed on every page start, including pages reached by links, so bridge
					// calls from other hosts are ignored.
					onOwnPage = GofUtil.sameHost(url, ownUrl);

					// With OPT_ALLOW_CANCELABLE, cancelling the progress indicator closes the
					// whole overlay.
					boolean isCancelWebview = (view_opt & GofWebViewSettings.OPT_ALLOW_CANCELABLE) != 0;
					if (isCancelWebview)
						GofDialogProgress.showIndicator(a, false, true, new GofDialogProgress.ICancelListener() {
							@Override
							public void onCanceled() {
								GLMultiWebView.this.Close("");
							}
						});
					else
						GofDialogProgress.showIndicator(a, false, false, null);
					if (mListener != null) {
						mListener.onPageLoadStart(url);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the web view from loading the link itself:
					// OPT_PREVENT_LINK blocks every link, OPT_LINK_TO_BROWSER opens it outside,
					// and otherwise the listener decides; with no listener, false lets the web
					// view load it.
					boolean ret = true;
					if ((view_opt & GofWebViewSettings.OPT_PREVENT_LINK) == 0) {
						if ((view_opt & GofWebViewSettings.OPT_LINK_TO_BROWSER) != 0) {
							GofManager.getInstance().openUrlWithBrowser(url);
						} else {
							ret = mListener != null && mListener.onShouldStartLoad(url);
						}
					}
					return ret;
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
					// The indicator shown in onPageStarted is hidden both here and in
					// onReceivedError.
					GofDialogProgress.hideIndicator();

					if (mListener != null) {
						mListener.onPageLoadFinish(url);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

					super.onReceivedError(view, errorCode, description, failingUrl);
					GofDialogProgress.hideIndicator();
					if (mListener != null) {
						// The listener gets the failing URL and the code, with an empty string in
						// place of the description.
						mListener.onPageError(failingUrl, errorCode, "");
					}
				}
			});

			// Returning false from each handler leaves alerts, confirms and prompts to the web
			// view's default handling.
			wv.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					return false;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					return false;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
						final JsPromptResult result) {
					return false;
				}
			});

			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.setInitialScale(1);

			if (interactWithJavaScript) {
				wv.addJavascriptInterface(new GofJavaScriptBridge(this), "android");
			}
		}
		if(preBtn==null){
			int preBtid = FunteroMain.getResId("id", "btn_pre");
			preBtn = (ImageButton)ownerActivity.findViewById(preBtid);
			
			// With a single URL the button is hidden and gets no click listener.
			if(urlList.size()>1){
				preBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Wraps backwards: with 3 URLs, index 0 becomes -1 and then 2.
						GLMultiWebView.this.curUrlIdx--;
						if(GLMultiWebView.this.curUrlIdx<0){
							GLMultiWebView.this.curUrlIdx = GLMultiWebView.this.urlNum-1;
						}
						else{
							// Here the index is between 0 and urlNum-2, so the remainder leaves it
							// unchanged.
							GLMultiWebView.this.curUrlIdx = GLMultiWebView.this.curUrlIdx % GLMultiWebView.this.urlNum;
						}
						// Re-enters launchImpl; the buttons are already cached, so their listeners
						// are not added again.
						GLMultiWebView.this.loadUrl(curUrlIdx, view_setting);
					}
				});
			}
			else{
				preBtn.setVisibility(View.INVISIBLE);
			}
		}
		if(nextBtn==null){
			int nextBtid = FunteroMain.getResId("id", "btn_next");
			nextBtn = (ImageButton)ownerActivity.findViewById(nextBtid);
			if(urlList.size()>1){
				nextBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GLMultiWebView.this.curUrlIdx++;
						// Wraps forwards: with 3 URLs, index 2 becomes 3 and then 3 % 3 = 0.
						GLMultiWebView.this.curUrlIdx = GLMultiWebView.this.curUrlIdx % GLMultiWebView.this.urlNum;
						GLMultiWebView.this.loadUrl(curUrlIdx, view_setting);
					}
				});
			}
			else{
				nextBtn.setVisibility(View.INVISIBLE);
			}
		}
		if(closeBtn==null){
			int closeBtid = FunteroMain.getResId("id", "btn_close");
			closeBtn = (ImageButton)ownerActivity.findViewById(closeBtid);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GLMultiWebView.this.Close("");
				}
			});
		}
		if(notShown==null){
			int noid = FunteroMain.getResId("id", "btn_shown_check");
			notShown = (ImageButton)ownerActivity.findViewById(noid);
			
			if(notShownToday){
				notShown.setVisibility(View.INVISIBLE);
			}
			notShown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// check_image is found after this block, but a click can only come after
					// launchImpl returns, so it is set by then.
					if(check_image.getVisibility()==View.VISIBLE){
						check_image.setVisibility(View.INVISIBLE);
					}
					else{
						check_image.setVisibility(View.VISIBLE);
					}
				}
			});					
		}
		if(check_image==null){
			int ciid = FunteroMain.getResId("id", "check_image");
			check_image = (ImageView)ownerActivity.findViewById(ciid);
			check_image.setVisibility(View.INVISIBLE);
		}
		// Page text and indicators are only set up when there is more than one URL.
		if(urlList.size()>1){
			if(pagetxt==null){
				int paid = FunteroMain.getResId("id", "txt_page");
				pagetxt = (TextView)ownerActivity.findViewById(paid);
				pagetxt.setVisibility(View.INVISIBLE);
			}	
			if(pageViewLayout==null){
				int vplid = FunteroMain.getResId("id", "view_page_layout");
				pageViewLayout = (LinearLayout)ownerActivity.findViewById(vplid);
				
			}
			for(int i=0;i<urlNum;i++){
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);						
				// Missing indicators and spacers are created and added; existing ones are reused,
				// so repeated launches do not add duplicates to the row.
				if(pageView[i]==null){
					pageView[i] = new ImageView(a);
					pageView[i].setLayoutParams(param);
					pageViewLayout.addView(pageView[i],param);
				}
				
				// A 10 by 10 spacer, in pixels, between neighbouring indicators.
				ViewGroup.LayoutParams marginParam = new ViewGroup.LayoutParams(10,10);	
				if(i<urlNum-1&&margin[i]==null){
					margin[i] = new View(a);
					margin[i].setLayoutParams(marginParam);
					pageViewLayout.addView(margin[i],marginParam);
				}
				
			}
			int nshown_p_id = FunteroMain.getResId("drawable", "nshown_page");
			int shown_p_id = FunteroMain.getResId("drawable", "shown_page");
			
			for(int i=0;i<urlNum;i++){
				// Only the indicator at curUrlIdx gets the shown drawable; all others get the
				// not-shown one.
				if(i==curUrlIdx){
					pageView[i].setBackgroundResource(shown_p_id);
				}
				else{
					pageView[i].setBackgroundResource(nshown_p_id);
				}
			}
			
			// One-based page text: with curUrlIdx 1 of 3 URLs it reads "2 / 3".
			String txt = String.format("%d / %d", curUrlIdx+1,urlNum);
			pagetxt.setText(txt);
			
			
		}
		// Set before loading, so the onPageStarted triggered by this load compares hosts against
		// this URL.
		ownUrl = encoded_url;
		onOwnPage = true;
		wv.loadUrl(encoded_url);
	}
	/**
	 * Receives true when the check mark is hidden and false when it is shown.
	 */
	private native void setMultiWebViewShown(boolean check);
	public void Close(final String closeArg) {

		// The native call and the listener reset run on the calling thread, which may be the
		// bridge thread; the view changes are posted to the UI thread.
		appMain.setBackButtonListener(null);
		setMultiWebViewShown(check_image.getVisibility() != View.VISIBLE);
		ownerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appMain.setBackButtonListener(null);
				root.removeView(myGroup);
				// Clearing these makes the next launchImpl inflate a new layout and look its views
				// up again.
				wv = null;
				myGroup = null;
				nextBtn = null;
				preBtn = null;
				closeBtn = null;
				notShown = null;

				if (mListener != null) {
					mListener.onDismiss(closeArg);
				}
			}
		});

	};

	

	@Override
	public void jsOnClose(String arg) {
		// Close requests from pages on another host are ignored.
		if (onOwnPage)
			Close(arg);
	}

	@Override
	public void jsCallAppMethod(String method, String param) {

		// Calls are dropped when the bridge is disabled, the page is on another host, or there is
		// no listener.
		if (interactWithJavaScript && onOwnPage && mListener != null) {
			try{
			if(method.equals("noticeJump")&&currentViewSetting!=null){
				// The bridge calls from its own thread, so the jump runs on the UI thread.
				final int idx = Integer.valueOf(param);
				if(idx>=0&&idx<urlNum){
					ownerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadUrl(idx, currentViewSetting);
						}
					});
					// A handled jump is not forwarded to the listener.
					return;
				}
			}
			}catch(Exception e){}
			mListener.onJavaScriptCall(method, param);
		}
	}
	
}
