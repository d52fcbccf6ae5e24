/*
 * Connects the promotion hooks to the IxmenexCpeReward SDK. Only reportForAction does work; the
 * other hooks return at once. The adapter keeps no state between calls, because each accepted
 * action builds, configures and starts its own reward object.
 */
package com.dalritra.promotion;

import android.app.Activity;

import com.dalritra.gof2d.sys.MyLog;

import kr.co.ixmenex.api.IxmenexCpeReward;

/**
 * Promotion adapter that starts an IxmenexCpeReward request when a valid action is reported;
 * every other hook does nothing.
 */
public class promotion_adLatte extends promotionAdapter
{
	public static final String TAG = "AD-LATTE"; 
	/**
	 * This is initialised to true and nothing in this class changes it, so every start gets the
	 * logging callback.
	 */
	private boolean bUseDebugCB = true;

	public  promotion_adLatte(Activity inActivity)
	{
		super(inActivity);
	}
	
	@Override
	public void startApplication() {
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
		MyLog.d(TAG, "reportForAction SSS");
		
		// The check is inherited from promotionAdapter; a rejected action gets only the entry log
		// line.
		if(isValidAction(in_action))
		{
			MyLog.d(TAG, "reportForAction :"+in_action);
			// A new reward object is made for each accepted action, and no reference to it is kept
			// after start().
			IxmenexCpeReward adReward = new IxmenexCpeReward(this.mActivity);
			if (bUseDebugCB)
			{
				IxmenexCpeReward.IxmenexCpeRewardCallback cpeCB = new IxmenexCpeReward.IxmenexCpeRewardCallback() {
					
					// Only logs; the result, step and message values never change what the adapter
					// does.
					@Override
					public void onResult(boolean result, Integer step, String message)
					{
						// 에러 메시지 Logcat 처리
						MyLog.d(TAG, "Adlatte: ====== Adlatte Start() Begin ======");
						MyLog.d(TAG, "Adlatte: result: " +result);
						MyLog.d(TAG, "Adlatte: message: " +message);
						MyLog.d(TAG, "Adlatte: step: " + step);
						MyLog.d(TAG, "Adlatte: ====== Adlatte Start() End ======");
					}
				};
				adReward.setIxmenexCpeRewardCallback(cpeCB);
			}
			adReward.start();
		}
	}

	@Override
	public void ShowOfferWall() {
	}

	@Override
	public void SetUserId(String inId) {
	}

}
