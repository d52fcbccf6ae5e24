/*
 * Sends an AppPoint service check when a valid action is reported, through startup; every other
 * hook is empty. The check runs on the activity's UI thread and uses an IdentifyPoint configured
 * with a locale flag and a logging result callback. The service_id, promotion_id and user_key it
 * sends come from fields of promotionAdapter.
 */
package com.dalritra.promotion;

import android.app.Activity;

import apppoint.android.lib.IdentifyPoint;

import com.dalritra.gof2d.sys.MyLog;

public class promotion_appPoint extends promotionAdapter
{ 
	public static final String TAG = "APP_POINT"; 

	public  promotion_appPoint(Activity inActivity)
	{
		super(inActivity);
		// The adapter's name field is set to the tag string "APP_POINT".
		this.name = TAG;
	}
	
	/**
	 * Runs the check for reportForAction on the actions that the settings name.
	 */
	public void startup(final String in_action)
	{
		MyLog.d(TAG, "reportForAction SSS");
		if(isValidAction(in_action))	
		{
			MyLog.d(TAG, "reportForAction :"+in_action);
		
			// The IdentifyPoint is built and driven on the UI thread, not on the thread that
			// reported the action.
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					// 시작하면서 request 
			    	IdentifyPoint identifyPoint = new IdentifyPoint(mActivity);
					identifyPoint.setOpenAPI_LOCALE("Y");
					identifyPoint.setOnResultCb(new IdentifyPoint.OnResultCb(){

						@Override
						public void OnResult(int code, String msg) {
							MyLog.d(TAG, "AppPoint code: "+ code + ", msg: " + msg);
						}
					});
					// The three inherited ids are read when the runnable runs, not when startup
					// was called.
					identifyPoint.SVCCheck(service_id, promotion_id, user_key);
				}});
		}
	}

	@Override
	public void startSession() {
	}
	

	@Override
	public void endSession() {
	}

	@Override
	public void reportForBuy(int inBuyType, String inSellingName) {
	}

	@Override
	public void reportForAction(String in_action) {
		startup(in_action);
	}

	@Override
	public void ShowOfferWall() {
	}

	@Override
	public void SetUserId(String inId) {
	}
}
