/*
 * Shows a web page inside an Android dialog, under an optional title bar with a close button or
 * inside a layout that the app bridge supplies. init copies the settings and installs a dismiss
 * listener that hides the spinner, clears the back-button hook and passes closeArgString to the
 * listener. onCreate builds the layout, and setUpWebView then wires the clients, the JavaScript
 * bridge and the back handler and starts loading. Each page start records in mOwnPage whether the
 * page is on the host of mUrl, and that flag gates jsOnClose and jsCallAppMethod. Close sets
 * mWebView to null, so later loadUrl calls return false.
 */
package com.dalritra.gof2d.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IBackButtonListener;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofDialog;
import com.dalritra.gof2d.utils.GofUtil;

public class GofWebDialog extends Dialog implements IJavaScriptBridge{
	private final static String TAG="GOFWEB";
	private final static FrameLayout.LayoutParams LAYOUT_FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	
	ViewGroup			mContent;
	ProgressDialog		mSpinner;
	WebView				mWebView;
	IFunterMain			appMain;
	TextView			mTitle=null;
	public GofWebViewSettings 	mSettings=null;
	IWebViewListener	mListener=null;
	String				mUrl;
	Context 			ownerActivity;
	String				closeArgString=null;
	volatile boolean	mOwnPage=true;	//the page shown is on the host of the URL the app loaded
	
	/**
	 * The context must be an Activity, because init casts it to set the owner activity.
	 */
	public GofWebDialog(Context c,String encoded_uri,IWebViewListener listener){
		super(c);
		init(c,encoded_uri,listener,null);
	}
	
	public GofWebDialog(Context c,String encoded_uri,IWebViewListener listener,GofWebViewSettings in_setting){
		super(c);
		init(c,encoded_uri,listener,in_setting);
	}
	
	static public GofWebDialog createWebView(Context c,String encoded_uri,IWebViewListener listener){
		return new GofWebDialog(c, encoded_uri, listener);
	}
	
	static public GofWebDialog createWebView(Context c,String encoded_uri,IWebViewListener listener,GofWebViewSettings in_setting){
		return new GofWebDialog(c,encoded_uri,listener,in_setting);
	}
	
	
	
	/**
	 * The settings are copied, so changing in_setting after construction does not change this
	 * dialog's options.
	 */
	private void init(Context c,String encoded_uri,IWebViewListener listener,GofWebViewSettings in_setting){
		if(in_setting==null)
			mSettings=new GofWebViewSettings();
		else
			mSettings=new GofWebViewSettings(in_setting);
		
		mListener=listener;
		mUrl 	 =encoded_uri;
		setOwnerActivity( (Activity)(ownerActivity=c));
		appMain=GofManager.getInstance().GetAppBridge();
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mSpinner!=null)
					mSpinner.dismiss();
				if(appMain!=null)
					appMain.setBackButtonListener(null);
				if(mListener!=null){
					mListener.onDismiss(closeArgString);
					// Resetting the argument means a later dismissal that jsOnClose did not start
					// reports null.
					closeArgString=null;
				}
				
			}
		});
	}
	
	public GofWebViewSettings GetViewSetting(){return mSettings;}
	
	/**
	 * The spinner is a separate ProgressDialog shown during each page load; with
	 * OPT_ALLOW_CANCELABLE, cancelling it closes the whole web dialog rather than only the
	 * spinner.
	 */
	private void initSpinner(){
		mSpinner=new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if((mSettings.Opt&GofWebViewSettings.OPT_ALLOW_CANCELABLE)!=0){
			mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Close();
					
				}
			});
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initSpinner();
		
		// OPT_OVERRIDE_GUI hands layout creation to the app bridge and skips the built-in title
		// bar.
		if((mSettings.Opt&GofWebViewSettings.OPT_OVERRIDE_GUI)!=0){
			mContent=appMain.onViewGUISetup(mSettings.keyForGui, this);
		}else{
			mContent=new LinearLayout(ownerActivity);
			((LinearLayout)mContent).setOrientation(LinearLayout.VERTICAL);
			// setUpTitle adds the title bar to this LinearLayout before setUpWebView adds the
			// WebView, so the page sits below the title.
			setUpTitle();
		}
		
		setUpWebView();
		
		// A fixed Area is used only together with OPT_NO_FULLMODE; otherwise the content fills the
		// window.
		if((mSettings.Opt&GofWebViewSettings.OPT_NO_FULLMODE)!=0 && mSettings.Area!=null){
			addContentView(mContent,new LinearLayout.LayoutParams(mSettings.Area.width(),mSettings.Area.height()));
		}else{
			addContentView(mContent,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			setContentView(mContent);
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back steps through the page history first and closes the dialog only when no earlier
		// page remains.
		if(mWebView.canGoBack())
			mWebView.goBack();
		else
			Close();
	}
	
	private void setUpTitle(){
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		if(mSettings.hasTitle()){
			// title_height is stored in dips and is converted to pixels for the bar.
			int t_height=GofUtil.dipToPixel(getContext(),mSettings.title_height);
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, t_height);
			RelativeLayout titleLayout = new RelativeLayout(getContext());
			titleLayout.setBackgroundColor(mSettings.title_back_color);
			titleLayout.setLayoutParams(lp);
			titleLayout.setGravity(Gravity.TOP);
			mContent.addView(titleLayout,lp);
			
			mTitle=new TextView(getContext());
			mTitle.setGravity(Gravity.CENTER);
			mTitle.setText(mSettings.title);
			mTitle.setTextColor(mSettings.title_text_color);
			mTitle.setTypeface(mSettings.title_face);
			mTitle.setBackgroundColor(Color.TRANSPARENT);
			
			final int TITLE_MARGIN = mSettings.title_margin;
			mTitle.setPadding(TITLE_MARGIN,0,0,0);
			
			// With a close button, the title fills the bar centred and the button is aligned to
			// the left on top of it.
			if((mSettings.Opt&GofWebViewSettings.OPT_NEED_CLOSE_BUTTON)!=0){
				RelativeLayout.LayoutParams title_lp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				title_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				mTitle.setLayoutParams(title_lp);
				
				titleLayout.addView(mTitle);
				
				
				final Button btn=new Button(getContext());
				RelativeLayout.LayoutParams btn_lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				btn_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btn.setLayoutParams(btn_lp);
				
				
				btn.setBackgroundColor(mSettings.title_back_color);
				if(mSettings.close_btn_icon!=null){
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN)
						btn.setBackground(mSettings.close_btn_icon);
					else
						btn.setBackgroundDrawable(mSettings.close_btn_icon);
				}else{
					// Without an icon the button shows text, pushed right and padded by the same
					// margin as the title.
					btn.setGravity(Gravity.RIGHT | Gravity.CENTER);
					btn.setPadding(0, 0,TITLE_MARGIN, 0);
					btn.setText("Close");
				}
				btn.setTextColor(mSettings.title_text_color);
				btn.setVisibility(Button.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GofWebDialog.this.Close();
						
					}
				});
				titleLayout.addView(btn);
			}else
				titleLayout.addView(mTitle);
		}
	}
	
	private void setUpWebView(){
		mWebView=new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setDefaultTextEncodingName("EUC_KR");
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The bridge is exposed to page scripts under the name "android"; jsCallAppMethod checks
		// the same flag again.
		if((mSettings.Opt&GofWebViewSettings.OPT_IGNORE_JS_INTERFACE)==0)
			mWebView.addJavascriptInterface(new GofJavaScriptBridge(this), "android");
		mWebView.getSettings().setSupportZoom(false);
		
		mWebView.setBackgroundColor(Color.WHITE);
		mWebView.setWebViewClient(new GofWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result){
				return showJsDialog(view, url,"", message, result,false );
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,JsResult result){
				return showJsDialog(view, url,"", message, result,true);
			}
			
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result){
				return showJsDialog(view, url,"", message, result,true);
			}
			
			private boolean showJsDialog(WebView view, String url, String title,String message, final JsResult callback,boolean isCancleAble){
				// Returning false leaves the alert to the WebView's own handling when there is no
				// activity or the view is disabled.
				if (GofWebDialog.this.ownerActivity == null || !view.isEnabled())return false;
				
				GofDialog dialog=new GofDialog(ownerActivity, title, message, new GofDialog.IResultListener() {
					
					@Override
					public void onDialogResult(int result, Object arg) {
						// Only the positive button confirms; any other result cancels the script's
						// dialog.
						if(result==DialogInterface.BUTTON_POSITIVE)
							callback.confirm();
						else
							callback.cancel();
					}
				});
						if(isCancleAble)
							dialog.show(1,"Ok","Cancel");
						else
							dialog.show();
						
						return true;
				
			}
			
		});
		
		if(appMain!=null){
			appMain.setBackButtonListener(new IBackButtonListener() {
				@Override
				public boolean processBack() {
					if((mSettings.Opt&GofWebViewSettings.OPT_PREVENT_BACK_BUTTON)==0){
						if(mWebView.canGoBack())
							mWebView.goBack();
						else if((mSettings.Opt&GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK)==0)
							GofWebDialog.this.Close();
					}
					// Back is always reported as consumed, even when OPT_PREVENT_BACK_BUTTON makes
					// it do nothing.
					return true;
				}
			});
		}
		
		// A null or empty URL leaves the view blank until loadUrl is called.
		if(mUrl!=null && mUrl.length()>0)
			mWebView.loadUrl(mUrl);
		
		mWebView.setLayoutParams(LAYOUT_FILL);
		mContent.addView(mWebView);
	}

	
	
	public void jsOnClose(String closeArg){
		// Close requests from pages on another host are ignored.
		if(!mOwnPage)
			return;
		// The argument is stored so that the dismiss listener, triggered by Close, can pass it to
		// mListener.onDismiss.
		closeArgString=new String(closeArg);
		Close();
	}
	
	public void jsCallAppMethod(String method,String param){
		if((mSettings.Opt&GofWebViewSettings.OPT_IGNORE_JS_INTERFACE)==0 && mOwnPage){
			if(mListener!=null)
				mListener.onJavaScriptCall(method, param);
		}
	}
	
	public boolean loadUrl(String url,boolean in_is_encoded,String title){
		// The URL is encoded here only when the caller says it is not already encoded.
		return loadUrl(in_is_encoded?url:GofUtil.urlencode(url),title);
	}
	
	public boolean loadUrl(String encoded_url,String title){
		// mWebView is null before onCreate and after Close, and the method returns false in both
		// cases.
		if(mWebView!=null){
			mWebView.stopLoading();
			// Replacing mUrl makes later host checks compare against the new page; mOwnPage stays
			// true until onPageStarted recomputes it.
			mUrl=encoded_url;
			mOwnPage=true;
			if(title!=null && mTitle!=null)
				mTitle.setText(title);
			mWebView.loadUrl(encoded_url);
			return true;
		}
		return false;
	}
	
	public void Close(){
		// The null check on mWebView means repeated calls dismiss the dialog only once.
		if(mWebView!=null){
			if(mSpinner!=null)
				mSpinner.dismiss();
			appMain.setBackButtonListener(null);
			mWebView=null;
			dismiss();
		}
		appMain.setBackButtonListener(null);
	}
	
	private class GofWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			super.onPageStarted(view,url,favicon);
			// For example, a link to another host sets mOwnPage false, so that page's script calls
			// are dropped.
			mOwnPage=GofUtil.sameHost(url,mUrl);
			// The spinner is rebuilt if missing, so every page start shows one; onPageFinished and
			// onReceivedError hide it.
			if(mSpinner==null) initSpinner();
			mSpinner.show();
			if(mListener!=null)
				mListener.onPageLoadStart(url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			// links are swallowed unless the listener lets the WebView load them
			boolean handled=true;
			
			// OPT_PREVENT_LINK takes priority and blocks every link. OPT_LINK_TO_BROWSER opens the
			// link outside and keeps the dialog on the current page. With neither flag and no
			// listener, handled becomes false and the WebView follows the link.
			if((mSettings.Opt&GofWebViewSettings.OPT_PREVENT_LINK)==0){
				if((mSettings.Opt&GofWebViewSettings.OPT_LINK_TO_BROWSER)!=0)
					GofManager.getInstance().openUrlWithBrowser(url);
				else if(mListener!=null)
					handled=mListener.onShouldStartLoad(url);
				else
					handled=false;
			}
			return handled;
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			if(mSpinner!=null)
				mSpinner.dismiss();
			if(mListener!=null)
				mListener.onPageLoadFinish(url);
		}
		
		@Override
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl){
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(mSpinner!=null)
				mSpinner.dismiss();
			MyLog.d(TAG,"ERROR. code="+errorCode+", url="+failingUrl+", msg="+description);
			if(mListener!=null){
				// A true result calls dismiss directly instead of Close, and the dismiss listener
				// still runs.
				if(mListener.onPageError(failingUrl, errorCode, description)){
					GofWebDialog.this.dismiss();
				}
			}
		}
	}
}
