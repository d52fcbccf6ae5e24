/*
 * Runs the module's splash screen as a state machine over workStage, which procSplash advances.
 * onCreate checks the app package name against a resource list and picks the first stage. onResume
 * starts procSplash once the device is not behind the keyguard. Stages that need no waiting chain
 * within one procSplash call. Logo timers, the UdwChecker update check and the
 * AppUpdateRequestTask patch download end in callbacks that set the next stage and call procSplash
 * again. Every path ends by setting the activity result, reporting OK or error to the UDWService
 * listener and finishing.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofDialog;
import com.dalritra.gof2d.utils.GofKeyguardChecker;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends Activity implements AppUpdateRequestTask.IListener, GofKeyguardChecker.IListener, UdwChecker.UdwListener
{
	/**
	 * procSplash compares these against UdwChecker's result code. Only SUCCESS and FILE_PATCH let
	 * the splash go on; the other codes open a dialog whose button ends in an error finish.
	 */
	public static final int UPDATE_CHECK_RESULTCODE_SUCCESS = 0;        //업데이트성공(종료가능)
	public static final int UPDATE_CHECK_RESULTCODE_SERVER_CHECK = 1;   //서버(통신)오류(종료불가능)
	public static final int UPDATE_CHECK_RESULTCODE_STORE_UPDATE = 2;   //앱업데이트(종료불가능)
	public static final int UPDATE_CHECK_RESULTCODE_FILE_PATCH = 3;     //다운로드 파일패치후(종료불가능)
	public static final int UPDATE_CHECK_RESULTCODE_ERROR = -2;         //업데이트 실패(종료불가능)
	
    /**
     * Created in showLogo and reused by showCI and procSplash, so showCI relies on showLogo having
     * run first. mRunnable holds the single pending timer step.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private boolean isPause = false;
    private static final int STAGE_LOGO1 = 0;
    private static final int STAGE_LOGO2 = 1;
    private static final int STAGE_READY = 2;
    private static final int STAGE_UPDATE_CHECK = 3;
    private static final int STAGE_UPDATE_CHECK_RESULT = 4; 
    private static final int STAGE_PATCH_CHECK = 5; 
    private static final int STAGE_WAIT_UPDATE_RESULT = 6; 
    private static final int STAGE_READY_FRAMEWORK = 7;
    /**
     * Stays -1 when the package name is not in the allowed list. procSplash has no case for -1, so
     * nothing runs and only the error dialog can end the activity.
     */
    private int workStage = -1;
    private BroadcastReceiver mKeyguardUnlockReceiver= null;
    private boolean isHD = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.splash);
    	
    	
    	// For the Japanese UDW language code, the default locale and the resource configuration
    	// are switched to Japanese before any strings are read.
    	if (UDWService.getInstance().getUdw2LangCode() == Constants.Udw2LangCode_JA)
    	{
    		Resources res = getApplicationContext().getResources();
			Locale locale = Locale.JAPANESE;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
    	}
    	//keep the screen on
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        // dw and dh are density-independent sizes, e.g. 1280 px wide at density 2.0 gives 640;
        // they are only logged.
        int dw = (int)(metrics.widthPixels/metrics.density);
        int dh = (int)(metrics.heightPixels/metrics.density);
        UDWService.Log("[LIFECYCLE]----> displayMetric : w "+ w + " h "+ h);   
        UDWService.Log("[LIFECYCLE]----> density = "+ metrics.density);   
        UDWService.Log("[LIFECYCLE]----> dipSize = w "+ dw + " h "+ dh);   

        // Both sides must reach 960x640 pixels, so 1280x720 counts as HD and 800x480 does not. The
        // patch stage replaces this value with UDWService's own isHD.
        isHD = true;
        if (w < 960 || h < 640)
        	isHD = false;
        
        String bundleid = UDWService.getInstance().getAppPackageName();
        String bundleids[] = UDWService.getInstance().getContext().getResources().getStringArray(R.array.bundle_id_list);
        // Stays true unless an exact match is found, so an empty list leaves the bundle invalid.
        boolean bInValid = true;
        for(int i=0; i<bundleids.length; i++)
        {
        	if(bundleid.equals(bundleids[i]))
        	{
        		bInValid = false;
        		break;
        	}
        }
        
        if (bInValid)
        {
        	//무효한 번들아이디
        	showErrorAlertDialog(this, getString(R.string.notice_title), getString(R.string.invalid_bundleid));
        }
        else
        {
        	// Japanese builds begin with the timed logo and CI animation before STAGE_READY; other
        	// builds go straight to STAGE_READY. Nothing runs here, because onResumeReally starts
        	// procSplash.
        	workStage = STAGE_READY;
        	if (UDWService.getInstance().getUdw2LangCode() == Constants.Udw2LangCode_JA)
        	{
        		workStage = STAGE_LOGO1;
        	}
        }
    }

    
    @Override
    public void onUdwRequestComplete(int state)
	{
		// Failure and success both go to the result stage, where UdwChecker.processResult decides;
		// other states are ignored.
		switch(state)
		{
		case UdwChecker.STATE_UPDATE_CHECK_ON_FAIL:
		case UdwChecker.STATE_UPDATE_CHECK_ON_SUCCES:
			workStage = STAGE_UPDATE_CHECK_RESULT;
			procSplash();
			break;
		}
	}
    
	public void onUpdateResult(int resultCode, int fileSetNo)
	{
		switch(resultCode)
		{
		case AppUpdateRequestTask.RESULT_UPDATE_COMPLETE:
		case AppUpdateRequestTask.RESULT_NOTHING_TO_UPDATE:
			// A completion arriving in any other stage is dropped. An accepted one stores the file
			// set number under a per-language key ("fileSetVersion_" plus the lang code) before
			// the files are checked.
			if (workStage == STAGE_WAIT_UPDATE_RESULT || workStage == STAGE_PATCH_CHECK)
			{
				workStage = STAGE_READY_FRAMEWORK;
				SharedPreferenceManager.prefManager.setappversioinPref("fileSetVersion_"+UDWService.getInstance().getLangCode(), fileSetNo);
				procSplash();
			}
			break;
		// Any result other than the three named ones shows the update error dialog, which also
		// ends in an error finish.
		case AppUpdateRequestTask.RESULT_DO_NOT_UPDATE:
			udwErrorFinish(this);
			break;
		default:
			onUpdateError();
			break;
		}
	}
	
	private void onUpdateError()
	{
		final SplashActivity activity = this;
		GofDialog dlg = new GofDialog(this, getResources().getString(R.string.notice_title)
				, getResources().getString(R.string.notice_update_err),
		new GofDialog.IResultListener() {
			@Override
			public void onDialogResult(int result, Object params) {
				udwErrorFinish(activity);
			}
		});
		dlg.show(GofDialog.RESULT_TYPE_OK, getResources().getString(R.string.btn_ok), null);
	}
	
	private boolean checkDownLoadFiles()
	{
		// Starts true, so a null or empty download list passes. Every file is checked and logged
		// rather than stopping at the first mismatch, and any failed hash or size check makes the
		// result false.
		boolean ret = true;
		List<UpdateData> dlist = SharedPreferenceManager.prefManager.getDownloadFileList(UDWService.getInstance().getLangCode());
		if(dlist != null)
		{
			for(Iterator<UpdateData> it = dlist.listIterator(); it.hasNext();)
			{
				UpdateData ud = it.next();
				String hashCode = AppUpdateRequestTask.GetHashCode(ud, this);
				UDWService.Log("[yokacola] "+hashCode);
				
				if(hashCode.equals(ud.getHashCode()) == false)
				{
					UDWService.Log("[SPLASH] checkDownLoadFiles() (hashCode.equals(ud.getHashCode()) == false) filname:"+ud.getFileName());
					ret = false;
				}
				
				if(AppUpdateRequestTask.cheackFileSize(ud, this) == false)
				{
					UDWService.Log("[SPLASH] checkDownLoadFiles() (art.cheackFileSize(ud) == false) filname:"+ud.getFileName());
					ret = false;
				}
			}
		}
		return ret;
	}
    
    private void procSplash()
    {
    	// Drops a pending logo or CI timer so a late runnable cannot rerun a stage. mRunnable is
    	// only set after mHandler exists.
    	if(mRunnable != null)
    	{
    		mHandler.removeCallbacks(mRunnable);
    		mRunnable = null;
    	}
    	// bloop is set when a stage moves on without waiting, so the next stage runs in the same
    	// call. Stages that start async work or show a dialog leave it false and return.
    	boolean bloop = false;
    	do{
    		bloop = false;
    		
	    	switch(workStage)
	    	{
	    	case STAGE_LOGO1:
	    		showLogo();
	    		break;
	    	case STAGE_LOGO2:
	    		showCI();
	    		break;
	    	case STAGE_READY:
	    		{
	    			RelativeLayout rl = (RelativeLayout)findViewById(R.id.line_logo);
	    			rl.setVisibility(View.INVISIBLE);
	    			if (UDWService.getInstance().isUdwSkipUpdate() == false)
	    			{
	    				workStage = STAGE_UPDATE_CHECK;
	    				bloop = true;
	    			}
	    			else
	    			{
	    				workStage = STAGE_READY_FRAMEWORK;
	    				bloop = true;
	    			}
	    		}
	    		break;
	    	case STAGE_UPDATE_CHECK:
	    		UdwChecker.getInstance().setReady();
	    		UdwChecker.getInstance().requestUpdateCheck(this);
	    		break;
	    	case STAGE_UPDATE_CHECK_RESULT:
	    		// While UdwChecker has not finished, the stage stays as is and nothing happens
	    		// until the next callback.
	    		if (UdwChecker.getInstance().isEndWork())
	    		{
		    		if (UdwChecker.getInstance().processResult(this))
		    		{ 
		    			int resultCode = UdwChecker.getInstance().getUpdateCheckResultCode(); 
		    			if (resultCode == UPDATE_CHECK_RESULTCODE_SUCCESS) //코드 0 : 성공
		    			{
		    				workStage = STAGE_READY_FRAMEWORK;
		    				bloop = true;
		    			}
		    	    	else if(resultCode == UPDATE_CHECK_RESULTCODE_FILE_PATCH) //코드3 : 파일패치
		    	    	{
		    	    		workStage = STAGE_PATCH_CHECK;
		    	    		bloop = true;
		    	    	}
		    			else if(UdwChecker.getInstance().getUpdateCheckResultCode() == UPDATE_CHECK_RESULTCODE_SERVER_CHECK) //코드1 : 서버중단
		    			{
		    				showErrorAlertDialog(this, getResources().getString(R.string.udw_server_check_title), UdwChecker.getInstance().getUpdateCheckResultMsg());
		    			}
		    			else if(UdwChecker.getInstance().getUpdateCheckResultCode() == UPDATE_CHECK_RESULTCODE_STORE_UPDATE) //코드2 : 앱업데이트
		    			{
		    				showErrorAlertDialog(this, getResources().getString(R.string.notice_new_version_title), UdwChecker.getInstance().getUpdateCheckResultMsg(), UdwChecker.getInstance().getUpdateCheckResultUrl());
		    			}
		    			else if(UdwChecker.getInstance().getUpdateCheckResultCode() == UPDATE_CHECK_RESULTCODE_ERROR)
		    			{
		    				showErrorAlertDialog(this, getResources().getString(R.string.notice_title), getResources().getString(R.string.notice_update_err));
		    			}
		    		}
		    		else
		    		{
		    			showErrorAlertDialog(this, getString(R.string.notice_title), getString(R.string.notice_update_err));
		    		}
	    		}
	    		break;
	    	// workStage becomes STAGE_WAIT_UPDATE_RESULT before the task starts, so onUpdateResult
	    	// accepts its completion. The URL format receives, in order, the package name, version
	    	// name, store id, 3 or 2 by isHD, and the lang code.
	    	case STAGE_PATCH_CHECK:{
	    		if (UDWService.getInstance().isUdwSkipUpdate() == false){
	    			workStage = STAGE_WAIT_UPDATE_RESULT;
	    			isHD = UDWService.getInstance().isHD();
	    			String requestUrl = String.format(UdwChecker.getFilePatchCheckUrl(),
	    					UDWService.getInstance().getAppPackageName(),
	    					UDWService.getInstance().getAppVersionName(),
	    					UDWService.getInstance().getUdw2StoreID(),
	    					isHD ? 3 : 2,
	    					UDWService.getInstance().getUdw2LangCode());
	    			UDWService.Log("[SPLASH]Should be called url at AppUpdateRequestTask : " + requestUrl);
	    			AppUpdateRequestTask httXmlParseTask  = new AppUpdateRequestTask(this, this);
	    			httXmlParseTask.execute(requestUrl);	    		
	    			}
	    		else
	    		{
	    			bloop = true;
	    			workStage = STAGE_READY_FRAMEWORK;
	    		}
	    	}
	    		break;
	    	case STAGE_READY_FRAMEWORK:{
	    		// When updates are skipped this stage finishes at once, so the skip branch of
	    		// STAGE_PATCH_CHECK cannot cycle. Otherwise, failed files reset the stored file
	    		// set version to 0 and the patch is requested again.
	    		if(checkDownLoadFiles() || UDWService.getInstance().isUdwSkipUpdate()){
	    			UDWService.Log("[LIFECYCLE] SplashActivity.finish() #0");
	    			
	    			// The result is set and the listener is notified with UdwChecker's result URL
	    			// before finish.
	    			setResult(UDWService.UDW_RESULT_OK);
	    			UDWService.getInstance().getUDWListener().OnUDWFinished(UDWService.UDW_RESULT_OK, UdwChecker.getInstance().getUpdateCheckResultUrl());
	    			
	    			finish();
	    			UDWService.Log("[LIFECYCLE] SplashActivity.finish() #1");
	    		}
	    		else
	    		{
	    			SharedPreferenceManager.prefManager.setappversioinPref("fileSetVersion_"+UDWService.getInstance().getLangCode(), 0);
	    			workStage = STAGE_PATCH_CHECK; bloop = true;
	    		}
	    		
	    		break;
	    		}
	    	}
    	} while(bloop);
    }
    
    @Override
    public boolean isPaused() {
    	return isPause;
    }

    /**
     * Back does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }
    
    @Override
    public void onPause() {
    	UDWService.Log("[SPLASH]onPause() workStage="+workStage);
    	// Records the pause time that SplashDialog.CheckResumeTime later measures against.
    	SplashDialog.SetPauseTime();
    	
    	if(mKeyguardUnlockReceiver != null)
		{
    		UDWService.Log("[LIFECYCLE]---->Keyguard is restricted. so before resume changes should be aborted!!");
			unregisterReceiver(mKeyguardUnlockReceiver);
			mKeyguardUnlockReceiver = null;
		}
    	else
    	{
    		isPause = true;
    		super.onPause();
    	}
    }
    
    @Override 
    public void onResume() {
		super.onResume();
    	// When InKeyguard reports the keyguard as active, onResumeReally is not called here.
    	if(GofKeyguardChecker.InKeyguard(this, this) == false)
    		onResumeReally();
    }
    
	public void onRegisterUnlockReceiver(BroadcastReceiver receiver)
	{
	}
    
	public void onResumeReally()
	{
		isPause = false;
		UDWService.Log("[SPLASH]onResume() workStage="+workStage);
		// Only these two stages are restarted on resume; the others continue when their timer,
		// checker or task callback arrives.
		if(workStage == STAGE_READY || workStage == STAGE_LOGO1)
			procSplash();
	}
	
	@Override
	public void onStop() {
    	UDWService.Log("[SPLASH]onStop()");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
    	UDWService.Log("[SPLASH]onDestroy()");
		super.onDestroy();
    	// Releases the shared UdwChecker after the activity's own teardown.
    	UdwChecker.releaseInstance();
	}

	@Override
	public boolean onUdwShouldBeCompleted(int state, int result) {
		return false;
	}
	
    private void showErrorAlertDialog(Activity activity, String title, String msg)
    {
    	showErrorAlertDialog(activity, title, msg, null);
    }
    
	private void showErrorAlertDialog(Activity activity, String title, String msg, final String url)
	{
		final Activity a = activity;
		UDWService.Log("[showErrorAlertDialog: title: " + title);
		UDWService.Log("[showErrorAlertDialog: url: " + url);
		// The button reads "update" only for a non-empty URL. On any press, a non-null URL is
		// opened in a new task with failures ignored, and the activity then ends with an error
		// result either way.
		String btnName = "";
		if(url != null && !url.equals("")){ btnName = a.getString(R.string.btn_update); }
		else btnName = a.getString(R.string.btn_ok); 

		new GofDialog(a, title, msg, new GofDialog.IResultListener() {
			public void onDialogResult(int which, Object t) {
				if(url != null)
				{
        			try {
	        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			a.startActivity(intent);	
					} catch (Exception e) {
					}
				}
				
    			udwErrorFinish(a);
			}
		}).show(-1, btnName, "");     
	 }
    
	private void udwErrorFinish(Activity a)
	{
		// The error path reports an empty URL to the listener, unlike the OK path.
		a.setResult(UDWService.UDW_RESULT_ERROR_FINISH);
		UDWService.getInstance().getUDWListener().OnUDWFinished(UDWService.UDW_RESULT_ERROR_FINISH, "");
		a.finish();
	}
	
    private void showLogo()
    {
    	MyLog.d("SplashActivity showLogo");
    	// After 2 seconds (2 * 1000 ms), moves to STAGE_LOGO2, which blacks the logo area and
    	// plays the CI animation.
    	mRunnable = new Runnable() { 
			public void run() {
				workStage = STAGE_LOGO2;
				procSplash();
			};
		};
   
		this.mHandler = new Handler();
		this.mHandler.postDelayed(mRunnable, 2 * 1000);
    }
    
    private void showCI()
    {
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.line_logo);
    	rl.setBackgroundColor(Color.BLACK);
    	
		ImageView ciImageView = (ImageView)findViewById(R.id.ciImageView);
		ciImageView.setBackgroundResource(R.anim.ci_animation);
		
		AnimationDrawable frameAnimation = (AnimationDrawable) ciImageView.getBackground();
		
		frameAnimation.start();
		
    	// After another 2 seconds, the animation is stopped, the logo area is hidden and the
    	// machine moves on to STAGE_READY.
    	mRunnable = new Runnable() { 
			public void run() {
				MyLog.d("SplashActivity showCI End");
				workStage = STAGE_READY;
				
				ImageView ciImageView = (ImageView)findViewById(R.id.ciImageView);
				ciImageView.setBackgroundResource(R.anim.ci_animation);
				
				AnimationDrawable frameAnimation = (AnimationDrawable) ciImageView.getBackground();
				
				frameAnimation.stop();
            	
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.line_logo);
				rl.setVisibility(View.INVISIBLE);
				procSplash();
			};
		};
   
		this.mHandler.postDelayed(mRunnable, 2 * 1000);
    }

}
