/*
 * Shows a non-cancelable progress dialog that starts a UdwChecker update check as soon as it is
 * built and relays the outcome to the listener passed in. A failed check offers retry, which
 * restarts the check, or quit, which reports failure. Success reports the result code and then
 * completion. Either final outcome dismisses the dialog and releases the UdwChecker. The static
 * pause time is set by SplashActivity.onPause and read by CheckResumeTime.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;

import com.dalritra.gof2d.utils.GofDialog;

class SplashDialog extends Dialog implements UdwChecker.UdwListener{

	ProgressBar mProgressBar;
	Context mContext;
	static int mProgress;
	static int mFailTimes;
	/**
	 * Static, so each new dialog replaces the listener for all instances.
	 */
	static UdwChecker.UdwListener mResultListener;

	static long mPauseTime;
	public static void SetPauseTime()
	{
		mPauseTime = System.currentTimeMillis();
		UDWService.Log("[SplashDialog] SetPauseTime : "+mPauseTime);
	}
	/**
	 * 6 * 60 * 1000 ms is six minutes. CheckResumeTime is true once that much time has passed
	 * since SetPauseTime, and also when SetPauseTime never ran, since mPauseTime is then 0.
	 */
	static final long mPauseCheckTime = 6*60*1000;
	public static boolean CheckResumeTime()
	{
		long checkTime = System.currentTimeMillis() - mPauseTime;
		UDWService.Log("[SplashDialog] CheckResumeTime : "+checkTime);
		return checkTime >= mPauseCheckTime;
	}
	
	public SplashDialog(Context context, UdwChecker.UdwListener listener) {
		super(context);
		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.udwpop);
		mContext = context;
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		mResultListener = listener;
		
		requestUdc();
	}
	
	private void requestUdc()
	{
		// Resets UdwChecker, then requests a check with this dialog as listener; retry calls this
		// method again.
		UdwChecker.getInstance().setReady();
		UdwChecker.getInstance().requestUpdateCheck(this);
	}
	private void self_dismiss()
	{
		dismiss();
		UdwChecker.releaseInstance();
	}
	
	/**
	 * Returning false bypasses Dialog's own key handling, so back does not cancel the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onUdwShouldBeCompleted(int state, int result) {
		return false;
	}

	@Override
	public void onUdwRequestComplete(int state)
	{
		switch(state)
		{
		// The retry dialog is built on the UI thread of the UDWService context, which must
		// therefore be an Activity.
		case UdwChecker.STATE_UPDATE_CHECK_ON_FAIL:{
			((Activity)UDWService.getInstance().getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String ok_name = mContext.getString(R.string.btn_retry);
					String can_name = mContext.getString(R.string.quit_title);
			    	String quit_title = mContext.getString(R.string.notice_title);//"팝업창(타이틀)";
			    	String quit_msg = mContext.getString(R.string.notice_update_err);
					GofDialog dlg = new GofDialog(mContext, quit_title, quit_msg, GofDialog.RESULT_TYPE_OK_CANCEL, ok_name, can_name,
							new GofDialog.IResultListener() {

								@Override
								public void onDialogResult(int result, Object params) {
									if(result == GofDialog.RESULT_OK)
									{
										requestUdc();
									}
									else
									{
										mResultListener.onUdwRequestComplete(UdwChecker.STATE_UPDATE_CHECK_ON_FAIL);
										self_dismiss();
										UDWService.Log("[Splash.onUdwRequestComplete - Fail]");
									}
								}
							});
					dlg.show();
				}
			});
			}
			break;
		case UdwChecker.STATE_UPDATE_CHECK_ON_SUCCES:{
			UDWService.Log("[Splash.onUdwRequestComplete - Success]");
			// The result code is read and passed on before self_dismiss releases the UdwChecker.
			mResultListener.onUdwShouldBeCompleted(UdwChecker.STATE_UPDATE_CHECK_ON_SUCCES, UdwChecker.getInstance().getUpdateCheckResultCode());
			mResultListener.onUdwRequestComplete(UdwChecker.STATE_UPDATE_CHECK_ON_SUCCES);
			self_dismiss();
			}
			break;
		}
	}
	
}
