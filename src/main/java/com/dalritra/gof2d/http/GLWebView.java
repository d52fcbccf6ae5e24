/*
 * Hosts an in-app WebView over a given view group, built on the first load and reused by later
 * loads until it is closed. launchImpl reads option bits from the optional settings to decide
 * back-button, link, JavaScript-bridge and cancel behaviour. It wires WebView and Chrome clients
 * that show a progress indicator and report page start, finish and errors to the listener,
 * installs a back-button handler on the app bridge and adds the view to the root. Close removes
 * that handler and the view on the UI thread and reports the dismissal. The JavaScript callbacks
 * act only while the current page's host matches the URL last loaded.
 */
package com.dalritra.gof2d.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.GestureDetector;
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
import android.widget.RelativeLayout;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IBackButtonListener;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofDialogProgress;
import com.dalritra.gof2d.utils.GofUtil;

public class GLWebView implements IJavaScriptBridge {
	ViewGroup root = null;
	WebView wv = null;
	/**
	 * Either the WebView itself or the RelativeLayout wrapping it when an area is given; this is
	 * the view added to and removed from root.
	 */
	View child = null;
	Activity ownerActivity = null;
	IFunterMain appMain = null;
	IWebViewListener mListener = null;
	
	/**
	 * Set again on every load from the settings, while the bridge object is attached only when the
	 * view is built, so this flag also gates jsCallAppMethod at call time.
	 */
	boolean interactWithJavaScript = true;
	/**
	 * URL passed to the most recent load; each page start compares its host against this value to
	 * set onOwnPage.
	 */
	String ownUrl = null;
	// the page shown is on the host of the URL the app loaded
	volatile boolean onOwnPage = true;

	/**
	 * Takes the app bridge from the GofManager singleton; the four-argument constructor uses the
	 * one given instead.
	 */
	public GLWebView(Activity in_owner,
			ViewGroup root_view,
			IWebViewListener listener) {
		this.ownerActivity = in_owner;
		this.mListener = listener;
		this.appMain = GofManager.getInstance().GetAppBridge();
		this.root = root_view;
	}

	public GLWebView(Activity in_owner,
			ViewGroup root_view,
			IWebViewListener listener, IFunterMain fm) {
		this.ownerActivity = in_owner;
		this.mListener = listener;
		this.appMain = fm;
		this.root = root_view;
	}
	
	public static GLWebView createWebView(Activity in_owner,
			ViewGroup root_view,
			IWebViewListener listener, IFunterMain fm) {
		return new GLWebView(in_owner, root_view, listener, fm);
	}

	/**
	 * Uses no settings, so every option bit reads as zero: back can close the view, links go to
	 * the listener and the JavaScript bridge is attached.
	 */
	public void loadUrl(String encoded_url) {
		launchImpl(encoded_url, null);
	}
	
	public void loadUrl(String url, boolean in_is_encoded) {
		// A URL not yet encoded is passed through GofUtil.urlencode before loading.
		launchImpl(in_is_encoded ? url : GofUtil.urlencode(url), null);
	}
	
	public void loadUrl(String url, boolean in_is_encoded,
			GofWebViewSettings view_setting) {
		launchImpl(in_is_encoded ? url : GofUtil.urlencode(url),
				view_setting);
	}

	private void launchImpl(String encoded_url, GofWebViewSettings view_setting) {
		final Activity activity = this.ownerActivity;
		final IFunterMain app = this.appMain;
		final String s_url = encoded_url;
		// option 0x800: the view must not be dismissed by the back button
		final boolean dismissable = ( view_setting != null &&
				(view_setting.Opt & GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK) != 0 ) ? false : true;
		boolean has_area = ( view_setting != null && view_setting.Area != null ) ? true : false;
		// option 0x1000: no JavaScript bridge
		this.interactWithJavaScript =
			(view_setting == null || (view_setting.Opt & GofWebViewSettings.OPT_IGNORE_JS_INTERFACE) == 0);
	    // Zero when there are no settings, so every option test below fails.
	    final int view_opt = (view_setting == null ? 0 : view_setting.Opt);
	    
		// Everything up to root.addView runs only while wv is null; a later load on an open view
		// skips it, so its settings change only interactWithJavaScript and the URL, not the
		// options captured here.
		if (wv == null) {
			wv = new WebView(root.getContext()) {
				// Set by the gesture detector below and consumed by onTouchEvent.
				boolean isDoubleTap = false;

				GestureDetector gd = new GestureDetector(root.getContext(),
	                  new GestureDetector.SimpleOnGestureListener()
	                  {
	                     public boolean onDoubleTap(MotionEvent e)
	                     {
	                       MyLog.d("GLWebView_DisableDubleTap", "SimpleOnGestureListener_onDoubleTap");
	                       isDoubleTap = true;
	                       return true;
	                     }
	                     
	                     @Override
	                   public boolean onDoubleTapEvent(MotionEvent e)
	                   {
	                	   MyLog.d("GLWebView_DisableDubleTap", "SimpleOnGestureListener_onDoubleTapEvent");
	                       isDoubleTap = true;
	                       return true;
	                   }
	                   }
	              );
				
				// Each event goes to the detector first; when it reports a double tap the event is
				// swallowed, the flag reset and false returned, so the WebView's own touch
				// handling never sees it.
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					boolean handled = false;
					gd.onTouchEvent(event);
					if (isDoubleTap) {
						MyLog.d("GLWebView_DisableDubleTap", "cancle webview's onTouchEvent");
						isDoubleTap = false;
					}
					else
						handled = super.onTouchEvent(event);

					return handled;
				}
			};
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setVerticalScrollBarEnabled(true);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings().setDefaultTextEncodingName("EUC_KR");
			wv.getSettings().setSupportZoom(false);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setBuiltInZoomControls(false);
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			if (view_setting != null)
				wv.setBackgroundColor(view_setting.bgColor);
			wv.setVerticalScrollbarOverlay(true);

			wv.requestFocus(View.FOCUS_DOWN);
			// Returns false so the touch still reaches the WebView; it only takes focus on each
			// down or up if the view lacks it.
			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						if (!v.hasFocus())
							v.requestFocus();
						break;
					}
					return false;
				}
			});
			// Option bits are captured once here, so the client and back handler keep the first
			// load's options.
			final int opts = view_opt;
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Every page start recomputes whether the JavaScript bridge may act, so a
					// navigation to another host disables jsOnClose and jsCallAppMethod.
					onOwnPage = GofUtil.sameHost(url, ownUrl);
					// option 0x10000: the progress indicator can be canceled
					boolean cancelable = ((opts & GofWebViewSettings.OPT_ALLOW_CANCELABLE) != 0);

					if (cancelable)
					{
						MyLog.d("WEBVIEW", "Cancelable");
						// Canceling the indicator closes the whole view with an empty argument.
						GofDialogProgress.showIndicator(activity, false, true, new GofDialogProgress.ICancelListener() {
							@Override
							public void onCanceled() {
								MyLog.d("WEBVIEW", "onCanceled");
								Close("");
							}
						});
					}
					else
						GofDialogProgress.showIndicator(activity, false, false, null);
					
					if (mListener != null)
						mListener.onPageLoadStart(url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from loading the URL itself. With the
					// prevent bit set, every link is blocked; with the browser bit, the URL opens
					// externally and is still blocked here; with neither, the listener decides,
					// and with no listener the WebView loads it.
					boolean override = true;
					// option 0x4000: block every navigation; option 2: open links in the external browser
					if ((opts & GofWebViewSettings.OPT_PREVENT_LINK) == 0) {
						if ((opts & GofWebViewSettings.OPT_LINK_TO_BROWSER) != 0) {
							GofManager.getInstance().openUrlWithBrowser(
									url);
						} else {
							if (mListener != null) {
								override = mListener.onShouldStartLoad(url);
							} else {
								override = false;
							}
						}
					}
					return override;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Hides the indicator shown in onPageStarted; onReceivedError does the same so
					// a failed load does not leave it up.
					GofDialogProgress.hideIndicator();
					if (mListener != null)
						mListener.onPageLoadFinish(url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					GofDialogProgress.hideIndicator();
					MyLog.d("GLWEBVIEW", "ERROR. code=" + errorCode + ", url=" + failingUrl +
							", msg=" + description);
					if (mListener != null) {
						mListener.onPageError(failingUrl, errorCode, description);
					}
				}
			});
			// Returning false from each hook leaves alerts, confirms and prompts to the WebView's
			// default handling.
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue, JsPromptResult result) {
					return false;
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						JsResult result) {
					return false;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url,
						String message, JsResult result) {
					return false;
				}
			});

			final boolean canDismiss = dismissable;
			// Replaces the app's back-button listener. processBack always returns true, so the
			// press is consumed even when the back bit makes it do nothing; with history it goes
			// back one page, otherwise it closes unless the no-close bit was set.
			app.setBackButtonListener(new IBackButtonListener() {
				@Override
				public boolean processBack() {
					// option 0x8000: the back button is ignored
					if ((opts & GofWebViewSettings.OPT_PREVENT_BACK_BUTTON) == 0) {
						if (wv.canGoBack()) {
							wv.goBack();
						} else if ( canDismiss && ( opts & GofWebViewSettings.OPT_PREVENT_CLOSE_WITH_BACK ) == 0 ){
							Close("");
						}
					}
					return true;
				}
			});
			
			// The area gives the size and the left and top margins inside a full-size
			// RelativeLayout; for example an area from (10,20) to (310,220) yields a 300 by 200
			// view placed at 10,20.
			if (has_area) {
				RelativeLayout rlo = new RelativeLayout(root.getContext());
				RelativeLayout.LayoutParams rlo_param = new RelativeLayout.LayoutParams(
						view_setting.Area.width(), view_setting.Area.height());
				rlo_param.leftMargin = view_setting.Area.left;
				rlo_param.topMargin = view_setting.Area.top;
				rlo.addView(wv, rlo_param);
				rlo.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				child = rlo;
			} else {
				wv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				child = wv;
			}
			
			wv.getSettings().setUseWideViewPort(true);
			
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.setInitialScale(1);
			
			if(interactWithJavaScript) {
				// Scripts see this object as the global named android; it receives jsOnClose and
				// jsCallAppMethod.
				wv.addJavascriptInterface(new GofJavaScriptBridge(this), "android");
			}
			
			root.addView(child);
		}
		// Runs on every load: the new URL becomes the own host and onOwnPage is reset before
		// loading, so the bridge works before onPageStarted runs for it.
		ownUrl = s_url;
		onOwnPage = true;
		wv.loadUrl(s_url);
	}

	/**
	 * The back listener is cleared at once on the calling thread so presses stop reaching this
	 * view, then again on the UI thread where the view is removed; nulling wv makes the next load
	 * rebuild everything.
	 */
	public void Close(final String closeArg) {
		appMain.setBackButtonListener(null);
		ownerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appMain.setBackButtonListener(null);
				root.removeView(child);
				wv = null;
				child = null;
				if(mListener != null)
					mListener.onDismiss(closeArg);
			}
		});
	}

	@Override
	public void jsOnClose(String closeArg) {
		// Ignored while the current page is on another host than the URL loaded.
		if (onOwnPage)
			Close(closeArg);
	}

	@Override
	public void jsCallAppMethod(String methodName, String param) {
		// Forwards only when the bridge is enabled for the latest load, the page is on the loaded
		// host and a listener exists.
		if(interactWithJavaScript && onOwnPage && (mListener != null))
			mListener.onJavaScriptCall(methodName, param);
	}

}
