/*
 * Reports a first launch to Cashslide each time reportForAction accepts an action, using the
 * api_key field from promotionAdapter. Every other hook does nothing.
 */
package com.dalritra.promotion;

import android.app.Activity;

import com.dalritra.gof2d.sys.MyLog;

import kr.co.cashslide.Cashslide;

public class promotion_cashSlide  extends promotionAdapter
{ 
	public static final String TAG = "CashSlide"; 

	public  promotion_cashSlide(Activity inActivity)
	{
		super(inActivity);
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
	public void reportForAction(String in_action)
	{
		MyLog.d(TAG, "reportForAction SSS");
		
		if(isValidAction(in_action))	
		{
			MyLog.d(TAG, "reportForAction :"+in_action);
			// A new Cashslide object is built for each accepted action, so repeated valid actions
			// each call appFirstLaunched.
			Cashslide cs = new Cashslide(mActivity, api_key);
			cs.appFirstLaunched();
		}
	}

	@Override
	public void ShowOfferWall() {
	}

	@Override
	public void SetUserId(String inId) {
	}
}
