/*
 * Does no promotion work. Every hook is empty except reportForAction, which logs on entry and logs
 * the action again when isValidAction accepts it.
 */
package com.dalritra.promotion;

import android.app.Activity;

import com.dalritra.gof2d.sys.MyLog;

public class promotion_tnk extends promotionAdapter
{ 
	public static final String TAG = "TNK"; 

	public  promotion_tnk(Activity inActivity)
	{
		super(inActivity);
		// The name field is set to "TNK" so it matches the log tag.
		this.name = TAG;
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
		if(isValidAction(in_action))	
		{
			MyLog.d(TAG, "reportForAction :" + in_action);
		}			
	}

	@Override
	public void ShowOfferWall() {
	}

	@Override
	public void SetUserId(String inId) {
	}

}
