/*
 * Abstract base that holds the activity, the app main, the Java bridges and the touch manager, and
 * gives the native engine its Java-side services. These are quit prompts, loading and indicator
 * dialogs, web dialogs and web views, a push message queue and the HD suppression check. Methods
 * that touch UI copy their arguments into finals and post the work with runOnUiThread, so they may
 * be called from other threads. The subclass drives the lifecycle through the abstract methods and
 * sets mFrameworkReady, which several methods here read before calling native code.
 */
package com.dalritra.gof2d.sys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalritra.gof2d.audio.GofAudioBridge;
import com.dalritra.gof2d.device.GofDeviceBridge;
import com.dalritra.gof2d.file.GofFileBridge;
import com.dalritra.gof2d.font.GofFontBridge;
import com.dalritra.gof2d.gio.GofGioBridge;
import com.dalritra.gof2d.http.GLWebView;
import com.dalritra.gof2d.http.GofWebDialog;
import com.dalritra.gof2d.http.GofWebViewSettings;
import com.dalritra.gof2d.http.IWebViewListener;
import com.dalritra.gof2d.utils.GofDialogProgress;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.gof2d.view.FunterSurfaceView;
import com.dalritra.gof2d.view.MyGLSurfaceView;

import java.util.ArrayList;

public abstract class GofManagerBase {
	
	
	protected   Activity  		gof_activity 	= null;
	protected   IFunterMain  	funterMain		= null;
	protected   GofFileBridge	fileBridge		= null;
	protected   GofFontBridge   fontBridge		= null;
	protected   GofDeviceBridge deviceBridge	= null;
	protected   GofGioBridge    gioBridge		= null;
	protected   GofAudioBridge  mediaBridge	    = null;
	
	protected GofTouch	  mTouchManager  = null;
	/**
	 * Set by the subclass after native startup. It decides whether push notifications reach native
	 * code immediately.
	 */
	protected boolean     mFrameworkReady= false;
	
	/**
	 * Suspend nesting count kept by the subclass's suspend and resume.
	 */
	protected int    mSuspended = 0;
	
	private native void regTouchHookCB( int cb_func, int cb_arg ); // java <-----> cpp
	
	/**
	 * FIFO queue guarded by synchronized(this). onPushMessage appends and PopPushMessage removes
	 * from the front.
	 */
	protected ArrayList<String> mPushMessage = new ArrayList<String>(); // {type: msg}
	/**
	 * Checked in insertion order by checkWebViewUserIntentList; the first match wins.
	 */
	protected ArrayList<GofWebViewIntentItem>	mWebViewUserIntentList = new ArrayList<GofWebViewIntentItem>() ;
	
	
	// Overriding methods
	abstract public void setAppEnv(String pk_name, String app_ver, String android_id, String device_info, String device_id, int use_gcm ); 
	abstract public MyGLSurfaceView CreateGLSurface(boolean in_has_alpha);
	abstract public MyGLSurfaceView GetGLSurface();
	abstract public FunterSurfaceView.Renderer GetGLRenderer();
	
		
	abstract public void AppViewCreated(int w, int h);
	abstract protected void readyFramework(int w, int h);
	
	// for n2h ( in UI jni execute )
	abstract public void suspend(boolean force);
	abstract public void resume(boolean force);	
	abstract public void stop();
	abstract public void onChangedGcmId();

	
	
	public static final int cV_SUSPENDRESUME_HARD = 0;
	public static final int cV_SUSPENDRESUME_SOFT = 1;
	/**
	 * Static and mutable, so the mode is shared by every instance. Soft is the default that normal
	 * suspend and resume pass to native code.
	 */
	public static int mV_SUSPENDRESUME_MODE = cV_SUSPENDRESUME_SOFT;

	
	protected GofManagerBase(Activity in_activity, IFunterMain in_main) {
		gof_activity = in_activity;
		funterMain   = in_main;
		mFrameworkReady = false;
		// Created here rather than in initBridges, so touch calls work before the framework is
		// ready.
		mTouchManager = new GofTouch(this);
		
	}

	
	public Activity GetActivity() {
		return gof_activity;
	}

	public IFunterMain GetAppMain() {
		return funterMain;
	}

	
	/**
	 * Assumes the activity implements IStoreActivity; otherwise the cast throws
	 * ClassCastException.
	 */
	public IStoreActivity GetStoreActivity() {
		return (IStoreActivity)gof_activity;
	}
	
	
	public String getMainPackageName() {
		return funterMain.getBundleId();
	}
	
	/**
	 * Opens the URL with ACTION_VIEW. If no app can handle it, ActivityNotFoundException is caught
	 * and a short toast is shown instead.
	 */
	public void openUrlWithBrowser( String in_url ) {
		Uri webpage_uri = Uri.parse(in_url);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage_uri);
		try {
			gof_activity.startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(gof_activity, "해당 어플리케이션이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	//--------------------------------------------------------------------------
	public void askQuitApp(String quit_title, String quit_msg ) {
		
		// dlg_ok & dlg_cancel string 이용
		showQuitDialog( gof_activity, quit_title, quit_msg );
	}

	
	static public void showQuitDialog(final Context c
			, final String quit_title, final String quit_msg ) {
		
		
		// Button labels are looked up by name as the string resources dlg_ok and dlg_cancel in the
		// application's own package.
		String pkgname = c.getApplicationContext().getPackageName();
		
		String s_ok		 = c.getString(c.getResources().getIdentifier("dlg_ok", "string", pkgname));
		String s_cancel  = c.getString(c.getResources().getIdentifier("dlg_cancel", "string", pkgname));


		showQuitDialog(c,quit_title, quit_msg, s_ok, s_cancel );
	}


	//-----------------------------------------------------------------------------------------
	
	static public void showQuitDialog(final Context c
			, final String quit_title, final String quit_msg
			, String s_ok, String s_cancel ) {
		
		final String _s_ok = s_ok;
		final String _s_cancel = s_cancel;
		
		// The context must be an Activity, both for posting to the UI thread and for finish() in
		// the positive button.
		Activity a = ((Activity)c);

		a.runOnUiThread(new Runnable() {
			public void run() {
				
				
				AlertDialog.Builder adlg = new AlertDialog.Builder(c);
				String title = quit_title;
	            // The dialog is not cancelable, so only the buttons close it. OK finishes the
	            // activity, and Cancel only dismisses. A null title is shown as an empty string.
	            adlg.setIcon( 0 )
                .setView(null)
                .setTitle( (title == null) ? "" : title)
                .setCancelable(false)
                .setMessage( quit_msg )
                .setPositiveButton( _s_ok
                		, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((Activity)c).finish();
								}
                		})
                .setNegativeButton( _s_cancel
                		, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									return;
								}
                		}).show();
			}
		});
	}

	
	// ---------------------------------------------------------------
	

	
	public void onPushMessage(String msg) {
		// Null or empty messages are dropped.
		if( msg != null && msg.length() >= 1 ) {
		
			synchronized(this) {
				mPushMessage.add(msg);
			}
		
			if( mFrameworkReady ) NotifyGCMExist(mPushMessage.size()); // 엔진 반영
		}
	}
	
	/**
	 * Returns an empty string rather than null when the queue is empty.
	 */
	public String PopPushMessage() {
		String ret="";
		synchronized(this) {
			if( mPushMessage.size() > 0 ) {
				ret = mPushMessage.remove(0);
			}
		}
		return ret;
	}

	
	private boolean isAllowHDDisplay() {
		int hdres_id	= 0;
		hdres_id 		= GofUtil.getResId(gof_activity, "string", GofDefine.RESFIELD_ALLOW_HD_DISPLAY);
		// True only when the resource exists and its value equals true, ignoring case. A missing
		// resource means HD is not allowed.
		return (hdres_id > 0) ? (gof_activity.getString(hdres_id).compareToIgnoreCase("true") == 0) : false;
	}
	
	
	/**
	 * Returns true when HD should be suppressed. Example: allow is true, the suppress list is
	 * "ModelA;ModelB" and Build.MODEL is "modelb"; the case-insensitive match returns true. With
	 * no match, or no list, it returns false. If HD display is not allowed at all, it returns
	 * true.
	 */
	public boolean checkHDSuppress()
	{
		
		if( isAllowHDDisplay() ) {
			// 일단 HD devices 는 HD Surface 사용. 블랙리스트에서 걸러진다.

			// 더 세분화 하려면 enumDisplaySettings() 를 통해서 Width,Height 등을 가져올 수 있는데 *_LARGE 나 *TV등이 포함된것 때문에 모델선정이 힘드니 일단은 직접 블랙리스트 관리로 한다.
			int hdres_id = 0;
			// 셋탑 등 HD 노출을 금지할 단말을 등록한다.
			hdres_id = GofUtil.getResId(gof_activity, "string", GofDefine.RESFIELD_SUPPRESS_HD);
			if( hdres_id > 0 ) {
				String devnames = gof_activity.getString(hdres_id);
				if( devnames != null && devnames.length() > 0 ) {
					String dev_array[] = devnames.split(";");
					for( String s : dev_array ) {
						if( s.compareToIgnoreCase(Build.MODEL) == 0 ) {
							return true; // suppressed HD 면 non HD 사용
						}
					}
				}
			}
			return false; // 화면 보이는 디폴트는 HD 사용
		}
		else {
			return true; // HD화면 표시를 하지 않으므로 HD비노출 True.
		}
	}

	// initialize bridges
	protected void initBridges() {
		fileBridge = new GofFileBridge(this);
		mediaBridge = new GofAudioBridge(this);
		fontBridge  = new GofFontBridge(gof_activity);
		deviceBridge = new GofDeviceBridge(gof_activity);
		gioBridge	 = new GofGioBridge(gof_activity);
	}
	
	
	//getters
	public IFunterMain GetAppBridge()
	{
		return funterMain;
	}
	
	public IStoreActivity GetStoreBridge()
	{
		return (IStoreActivity)gof_activity;
	}
	
	public GofFileBridge GetFileBridge()
	{
		return fileBridge;
	}
	
	public GofAudioBridge GetAudioBridge()
	{
		return mediaBridge;
	}

	public GofFontBridge GetFontBridge()
	{
		return fontBridge;
	}
	
	public GofDeviceBridge GetDeviceBridge()
	{
		return deviceBridge;
	}
	
	public GofGioBridge GetGioBridge()
	{
		return gioBridge;
	}
	
	public void requestQuit() {
		gof_activity.finish();
	}
	
	public IGofTouch getTouchManager() {
		return mTouchManager;
	}
	
	public void enableMultiTouch(boolean b) {
		mTouchManager.enableMultiTouch(b);
	}
	
	/**
	 * Registration and the has-callback flag change under the touch manager's lock, so code
	 * synchronizing on the same lock sees both together. A cb_func of 0 marks the callback as
	 * absent.
	 */
	public void setTouchHookCB( int cb_func, int cb_arg ) {
		// java <-----> cpp
		// this function is call in J
		synchronized( mTouchManager.getLock() ) {
			regTouchHookCB( cb_func, cb_arg );
			mTouchManager.SetWhetherHasTouchCB(cb_func != 0 );
		}
	}

	
	// hel 로딩 표시
	public void showLoadingJNI(String title, String msg, boolean cancelable, int lparam ) {
		
		final String final_title = title;
		final String final_msg   = msg;
		final boolean final_cancel = cancelable;
		
		GofProgressJNICancel listener = null;
		
		// A cancel listener carrying lparam is only built for cancelable dialogs; otherwise null
		// is passed.
		if( cancelable ) listener = new GofProgressJNICancel(lparam);
		else listener = null;
		
		final GofProgressJNICancel jnilistener = listener;

		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				GofDialogProgress.showLoading(gof_activity,final_title,final_msg,final_cancel
								, 0, jnilistener );
		}});
	}
	
	
	public void hideLoadingJNI( ) {
				
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GofDialogProgress.hideLoading();
		}});
	}
	
	// hel 로딩 표시
	public void showIndicatorJNI(boolean with_back_dissolve, boolean cancelable, int lparam ) {
		
		final boolean final_with_back_dissolve = with_back_dissolve;
		final boolean final_cancel = cancelable;
		
		
		GofProgressJNICancel listener = null;
		
		if( cancelable ) listener = new GofProgressJNICancel(lparam);
		else listener = null;
		
		final GofProgressJNICancel jnilistener = listener;
		
		
		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				GofDialogProgress.showIndicator(gof_activity,final_with_back_dissolve, final_cancel, jnilistener );
		}});
	}
	
	
	public void hideIndicatorJNI( ) {
				
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GofDialogProgress.hideIndicator();
		}});
	}

	public void hideProgressAll() {
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GofDialogProgress.hideAll();
		}});
	}
	
	
	
	/// ---------- WEB DIALOG SUPPORT
	
	public void createWebDialogJNI (int callback_key, String uri, boolean uri_is_encoded, String title, int view_opt )
	{
		// Non-encoded URIs go through GofUtil.urlencode first. The title is only applied when the
		// OPT_HAS_TITLE bit is set.
		final int final_callback_id   = callback_key;
		final int final_view_opt = view_opt;
		final String final_uri;
		final String final_title = title;
		
		
		//한글처리를 위해 encoding 해야한다.
		if( !uri_is_encoded ) { 
			final_uri = GofUtil.urlencode(uri);
		}
		else     final_uri = uri;
		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	
				//옵션 처리
				GofWebViewSettings setting = new GofWebViewSettings(final_view_opt);
				
				// title bit
				if(( final_view_opt & GofWebViewSettings.OPT_HAS_TITLE) != 0 ) {
					setting.setTitle(final_title);
				}

				GofWebDialog wv = GofWebDialog.createWebView(gof_activity, final_uri, new GofWebViewJNIListener(final_callback_id), setting );
				// The dialog object is handed to native code under its callback key before it is
				// shown.
				GotWebViewJNI(final_callback_id,wv);
				wv.show();
			}
		});
	}
	
	
	public void createWebDialogJNI (int callback_key, String uri, boolean uri_is_encoded, int view_opt
			,int view_sx, int view_sy, int view_ex, int view_ey, int key_for_gui
			,int bg_color /* ARGB */, String title, int title_bgcolor , int title_textcolor, int title_height)
	{
		
		final int final_callback_id   = callback_key;
		final int final_view_opt  = view_opt;
		final int final_key_for_gui = key_for_gui;
		final int final_bg_color= bg_color;
		final int final_title_bgcolor = title_bgcolor;
		final int final_title_textcolor = title_textcolor;

		final int final_title_height = title_height;
		final String final_uri;
		
		//한글처리를 위해 encoding 해야한다.
		if( !uri_is_encoded ) { 
			final_uri = GofUtil.urlencode(uri);
		}
		else     final_uri = uri;
		
	
		//옵션 처리
		final GofWebViewSettings setting = new GofWebViewSettings(final_view_opt);

		// gui key bit
		if(( final_view_opt & GofWebViewSettings.OPT_OVERRIDE_GUI) != 0 ) {
			setting.keyForGui = final_key_for_gui;
		}
		else {
			setting.setBgColor(final_bg_color);
		}
		
		setting.setArea(view_sx,view_sy,view_ex,view_ey);

		// title bit, and title color attribute bit
		if(( final_view_opt & GofWebViewSettings.OPT_HAS_TITLE) != 0 ) {
			// When the title bit is set, bit 0x2000 also chooses the passed title height and
			// colours. Without it, only the text is used.
			if(( final_view_opt & 0x2000) != 0 ) {
				setting.setTitle(title,final_title_height,final_title_bgcolor,final_title_textcolor);
			}
			else {
				setting.setTitle(title);
			}
		}

		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GofWebDialog wv = GofWebDialog.createWebView(gof_activity, final_uri, new GofWebViewJNIListener(final_callback_id), setting );
				GotWebViewJNI(final_callback_id,wv);
				// bit 4 keeps the dialog out of fullscreen
				if( (wv.mSettings.Opt & GofWebViewSettings.OPT_NO_FULLMODE) == 0 ) {
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					// The current window attributes are copied so only width and height change
					// before they are applied after show().
					lp.copyFrom(wv.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.FILL_PARENT;
					lp.height = WindowManager.LayoutParams.FILL_PARENT;
					wv.show();
					wv.getWindow().setAttributes(lp);
					wv.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					wv.show();
				}
			}
		});
	}

	
	
	/**
	 * The view is attached to the root of the GL surface's view hierarchy, so GetGLSurface must
	 * already return a view. Area and background go in through the settings passed to loadUrl.
	 */
	public void createGLWebViewJNI (int callback_key, String uri, boolean uri_is_encoded, int view_opt
			,int view_sx, int view_sy, int view_ex, int view_ey, int bgcolor
			)
	{
		
		final int final_callback_id   = callback_key;
		final int final_bg_color= bgcolor;
		final int final_view_opt  = view_opt;
		final String final_uri;
		
		//한글처리를 위해 encoding 해야한다.
		if( !uri_is_encoded ) { 
			final_uri = GofUtil.urlencode(uri);
		}
		else     final_uri = uri;
		
	
		//옵션 처리
		final GofWebViewSettings setting = new GofWebViewSettings(final_view_opt);
		setting.setArea(view_sx,view_sy,view_ex,view_ey);
		setting.setBgColor(final_bg_color);

		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GLWebView wv = GLWebView.createWebView(gof_activity
						, (ViewGroup)GetGLSurface().getRootView()
						, new GofWebViewJNIListener(final_callback_id)
						, funterMain );
				GotWebViewJNI(final_callback_id,wv);
				wv.loadUrl(final_uri,true,setting);			
			}
		});
	}
	
	

	/**
	 * URIs arrive as one string joined by '|', escaped here because split takes a regex. Creation
	 * is delegated to funterMain on the calling thread, not posted to the UI thread.
	 */
	public void createCustomViewJNI (String viewId, int callback_key, String uris, boolean uri_is_encoded, int view_opt ,int view_sx, int view_sy, int view_ex, int view_ey, int bgcolor ) {
		
		final int final_callback_id   = callback_key;
		final String[] final_uris;
		
		// uris are separated by '|'
		final_uris = uris.split("\\|");
		
		MyLog.d(uris);
		
		for( String s : final_uris) {
			MyLog.d("createCustomViewJNI #1" + s );
		}
		
	
		
		funterMain.createCustomView(viewId, new GofWebViewJNIListener(final_callback_id),final_callback_id,final_uris,uri_is_encoded,view_opt,view_sx,view_sy,view_ex,view_ey,bgcolor);
		
	}
	
	/**
	 * Also delegated to funterMain on the calling thread, passing the single URI through
	 * unchanged.
	 */
	public void createAgreementWebViewJNI (String viewId, int callback_key, String uri, boolean uri_is_encoded, int view_opt ,int view_sx, int view_sy, int view_ex, int view_ey, int bgcolor ) {
		
		final int final_callback_id   = callback_key;
	
		funterMain.createAgreementWebView(viewId, new GofWebViewJNIListener(final_callback_id),final_callback_id,uri,uri_is_encoded,view_opt,view_sx,view_sy,view_ex,view_ey,bgcolor);
		
	}
	
	
	public native void GotWebViewJNI(int callback_key,Object webobject); //set java --> CPP
	
	
	
	/**
	 * The action is picked by runtime type on the UI thread. Objects of other types are only
	 * logged.
	 */
	public void closeWebObjectJNI(final Object wo) {
		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( wo instanceof GofWebDialog ) {
					((GofWebDialog)wo).Close();
				}
				else if( wo instanceof GLWebView ) {
					((GLWebView)wo).Close("");
				}
				else {
					MyLog.d("GOFWEB", "Unknown web objec type");
				}
			}
		});
	}
	
	public void closeCustomWebObjectJNI(Object wo) {
		funterMain.closeCustomWebObject(wo);
	}
	
	
	public boolean checkWebViewUserIntentList( String url ) {
		boolean ret = false;
		for( int i =0 ; i < mWebViewUserIntentList.size(); i++ ) {
			GofWebViewIntentItem gwvii = mWebViewUserIntentList.get(i); 
			if( url.startsWith(gwvii.intentCmd) && url.contains(gwvii.value) ) {
				ret = gwvii.listener.onShouldStartLoad(url);
				break;
			}
		}
		return ret;
	}
	
	public void addWebViewUserIntent(String intentCmd, String value, IWebViewListener listener ) {
		mWebViewUserIntentList.add(new GofWebViewIntentItem(intentCmd,value,listener));
	}

	
	
	/**
	 * GLWebView ignores the title; only GofWebDialog receives it.
	 */
	public void loadUrlJNI (final Object wo, final String url, final boolean url_is_encoded, String title) {
		final String final_title = title;
		
		
		gof_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( wo instanceof GofWebDialog ) {
					((GofWebDialog)wo).loadUrl(url,url_is_encoded, final_title);
				}
				else if( wo instanceof GLWebView ) {
					((GLWebView)wo).loadUrl(url,url_is_encoded);
				}
				else {
					MyLog.d("GOFWEB", "Unknown web objec type");
				}
			}
		});

	}
	
	
	
	
	
	/* ---------- java --> cpp ---------------*/
	protected native void NotifyGCMExist(int remain);
	
	
	
	

}
