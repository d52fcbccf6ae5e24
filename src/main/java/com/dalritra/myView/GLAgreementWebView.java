/*
 * Shows an agreement page in a WebView inside an inflated layout that is added to a
 * caller-supplied view group, with agree and disagree buttons. Created through
 * createAgreementWebView, it loads a page through loadUrl, which encodes the url when asked to;
 * launchImpl then inflates the layout and binds the buttons only if they are not already cached,
 * and it configures and loads the WebView. Page start, finish, error and link events are forwarded
 * to the IWebViewListener while a loading indicator is shown and hidden. The agree or disagree
 * button, a cancelled indicator, or an empty url all go through Close, which removes the layout on
 * the UI thread, clears the cached views so the next launch rebuilds them, and passes "agree" or
 * "disagree" to the listener.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.http.GofWebViewSettings;
import com.dalritra.gof2d.http.IWebViewListener;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofDialogProgress;
import com.dalritra.gof2d.utils.GofUtil;

public class GLAgreementWebView {
	final String prefTag = "WebviewUrlInfo";
	public static GLAgreementWebView createAgreementWebView(Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings in_view_setting, String url)
	{
		return new GLAgreementWebView(in_owner, root_view, listener, fm, in_view_setting, url);
	}
	/**
	 * Only logged by the constructor; loadUrl receives its own url.
	 */
	String agreementUrl = null;
	GofWebViewSettings currentViewSetting = null;
	
	RelativeLayout myGroup = null;
	ViewGroup root = null;
	MyWebView wv = null;
	Activity ownerActivity = null;
	IFunterMain appMain = null;
	IWebViewListener mListener = null;
	ImageButton agreeBtn = null;
	ImageButton disagreeBtn = null;
	
	LinearLayout pageViewLayout = null;
	private final String AGREE = "agree";
	private final String DISAGREE = "disagree";
	
	class WebviewUrlInfo
	{
		private String url;
		public WebviewUrlInfo(String inUrl)
		{
			url = inUrl;
		}
		public String getUrl()
		{
			return url;
		}
		public void setUrl(String url)
		{
			this.url = url;
		}
	}
	
	
	public GLAgreementWebView(Activity in_owner, ViewGroup root_view, IWebViewListener listener, IFunterMain fm, GofWebViewSettings in_view_setting, String url)
	{
		super();
		
		agreementUrl = url;
		
		currentViewSetting = in_view_setting;
		
		ownerActivity = in_owner;
		mListener = listener;
		appMain = fm;
		root = root_view;
	
		MyLog.d("[Agreement] GLAgreementWebView. url = " + agreementUrl);

	}
	
	/**
	 * With in_is_encoded false, the url is encoded by GofUtil.urlencode before loading; a caller
	 * that passes an already encoded url should pass true.
	 */
	public void loadUrl(String url, boolean in_is_encoded)
	{
		// A null or empty url closes the view with "disagree" and launches nothing.
		if (url == null || url.length() == 0)
		{
			Close(DISAGREE);
			return;
		}
		String magicUrl = url;
		if (in_is_encoded == false)
		{
			magicUrl = GofUtil.urlencode(magicUrl);
		}
		
		
		launchImpl(magicUrl);
	}
	
	private void launchImpl(String encoded_url)
	{
		Activity activity = ownerActivity;
		
		GofWebViewSettings view_setting = currentViewSetting;
		// Options are bit flags; with no settings object every flag is clear, so the indicator
		// cannot be cancelled and links go to the listener.
		int viewOpt = view_setting == null? 0 : view_setting.Opt;

		// The layout is inflated once and added to root; Close sets myGroup back to null so the
		// next launch inflates it again.
		if( myGroup == null )
		{
			int myLayoutId = FunteroMain.getResId("layout", "agreement_webview");
			myGroup = (RelativeLayout)View.inflate(activity, myLayoutId, null);
			
			root.addView( myGroup );
		}

		if( agreeBtn == null )
		{
			int agreeBtnId = FunteroMain.getResId("id", "btn_agree");
			// The buttons are found through the activity, so the layout must already be attached
			// to root before this lookup.
			agreeBtn = (ImageButton)ownerActivity.findViewById(agreeBtnId);
			
			agreeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Close(AGREE);
				}
			});
		}
		
		if( disagreeBtn == null )
		{
			int disagreeBtnId = FunteroMain.getResId("id", "btn_disagree");
			disagreeBtn = (ImageButton)ownerActivity.findViewById(disagreeBtnId);
			disagreeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Close(DISAGREE);
				}
			});
		}
		
		
		
		int myWebviewId = FunteroMain.getResId("id", "agreement_webview");
		
		final MyWebView myWebView = GetWebView(myWebviewId, viewOpt, view_setting);
		myWebView.loadUrl(encoded_url);
	}
	
	public MyWebView GetWebView(int resId, int view_opt, GofWebViewSettings view_setting)
	{
		// mwv is a local initialised to null, so the whole setup block runs on every call and the
		// clients and listeners are attached again on each launch.
		MyWebView mwv = null;
		if ( mwv == null )
		{
			mwv = (MyWebView) ownerActivity.findViewById(resId);

			// JavaScript is off and EUC-KR is the default text encoding; the cache mode loads
			// every page from the network.
			mwv.getSettings().setJavaScriptEnabled(false);
			mwv.setVerticalScrollBarEnabled(true);
			mwv.setHorizontalScrollBarEnabled(false);
			mwv.getSettings().setDefaultTextEncodingName("EUC_KR");
			mwv.getSettings().setSupportZoom(false);
			mwv.getSettings().setUseWideViewPort(true);
			mwv.getSettings().setBuiltInZoomControls(false);
			mwv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			mwv.setBackgroundColor(view_setting == null ? Color.WHITE : view_setting.bgColor);
			
			mwv.setVerticalScrollbarOverlay(true);
			
			mwv.getSettings().setLoadWithOverviewMode(true);
			
			mwv.requestFocus(View.FOCUS_UP);
			
			// Records where a touch went down and gives the view focus on down and up events;
			// returning false lets the WebView still handle the touch itself, such as scrolling.
			mwv.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					MyLog.d("Webview touched1. event.getActionMasked() = "+event.getActionMasked() + ", event.getAction() = " + event.getAction() + ", previous action = " + previousAction);
					
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						touchX = event.getX();
						touchY = event.getY();
					}
					switch(event.getActionMasked())
					{
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						if(!v.hasFocus())
						{
							v.requestFocus();
						}

					}
				
					previousAction = event.getAction();
					return false;
				}
			});
			
			mwv.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					super.onPageStarted(view, url, favicon);
					
					// With OPT_ALLOW_CANCELABLE set, the indicator can be cancelled, and
					// cancelling closes the view with "disagree".
					boolean bCancel = (view_opt & GofWebViewSettings.OPT_ALLOW_CANCELABLE) != 0;
					if(bCancel)
					{
						GofDialogProgress.showIndicator(ownerActivity, false, true, new GofDialogProgress.ICancelListener() {
							
							@Override
							public void onCanceled() {
								Close(DISAGREE);
							}
						});
					}
					else
					{
						GofDialogProgress.showIndicator(ownerActivity, false, false, null);
					}
					
					if (mListener != null) mListener.onPageLoadStart(url);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true stops the WebView from loading the url. With OPT_PREVENT_LINK
					// every link is blocked. With OPT_LINK_TO_BROWSER the url opens in the browser
					// and is blocked here. Otherwise the listener decides, and with no listener
					// the WebView loads the url itself.
					boolean bOverrideUrl = true;
					if ( (view_opt & GofWebViewSettings.OPT_PREVENT_LINK) == 0 )
					{
						if ( (view_opt & GofWebViewSettings.OPT_LINK_TO_BROWSER) != 0 )
						{
							GofManager.getInstance().openUrlWithBrowser(url);
						}
						else
							bOverrideUrl = mListener != null ? mListener.onShouldStartLoad(url) : false;
					}
					
					return bOverrideUrl;
				}
				
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					GofDialogProgress.hideIndicator();
					if (mListener != null) mListener.onPageLoadFinish(url);
				}
				
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					GofDialogProgress.hideIndicator();
					// The error code and failing url are forwarded with an empty description
					// string.
					if (mListener != null) mListener.onPageError(failingUrl, errorCode, "");
				}
			});
			
			mwv.setWebChromeClient(new WebChromeClient()
			{
				// Returning false for alert, confirm and prompt leaves these dialogs to the
				// WebView's default handling.
				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						final JsResult result)
				{
					return false;
				}
				@Override
				public boolean onJsConfirm(WebView view, String url, String message,
						final JsResult result)
				{
					return false;
				}
				
				@Override
				public boolean onJsPrompt(WebView view, String url, String message,
						String defaultValue, JsPromptResult result)
				{
					return false;
				}
				
				
			});
			
			mwv.getSettings().setUseWideViewPort(true);
			mwv.getSettings().setLoadWithOverviewMode(true);
			mwv.setInitialScale(1);
		}
		
		return mwv;
	}
	/**
	 * The back-button listener is cleared at once and again on the UI thread; the view removal,
	 * the field resets and the listener's onDismiss callback all run there, so Close may be called
	 * from any thread.
	 */
	public void Close(final String closeArg)
	{
		appMain.setBackButtonListener(null);
		
		ownerActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				appMain.setBackButtonListener(null);
				root.removeView( myGroup );
				
				wv = null;
				myGroup = null;
				agreeBtn = null;
				disagreeBtn = null;
				
				
				if (mListener != null) mListener.onDismiss(closeArg);
			}
		});
		
	}
	/**
	 * The -100 coordinates and the -1 previous action are the values before the first touch; the
	 * touch listener updates them and logs previousAction.
	 */
	float touchX = -100;
	float touchY = -100;
	int previousAction = -1;
}
