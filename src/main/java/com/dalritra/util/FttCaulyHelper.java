/*
 * Wraps an offer-wall SDK behind static calls. InitCauly builds the CaulySquare on the UI thread
 * and registers one shared listener instance with it. SetUserId and ShowOfferWall then use that
 * square. The close of the offer wall is passed on to native code through CallBackCloseOfferwall.
 */
package com.dalritra.util;

import android.app.Activity;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulySquare;
import com.fsn.cauly.CaulySquareAd;
import com.fsn.cauly.CaulySquareListener;
import com.dalritra.gof2d.main.GofManager;

import java.util.ArrayList;

public class FttCaulyHelper implements CaulySquareListener {

	private static Activity mainActivity = null;
	private static FttCaulyHelper _Instance = null;
	/**
	 * This is set only inside the UI-thread runnable of InitCauly, so it stays null until that
	 * runnable has run. SetUserId and ShowOfferWall must be called only after that point.
	 */
	private static CaulySquare cSquare = null;

	public static void InitCauly() {
		mainActivity = GofManager.getInstance().GetActivity();
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CaulyAdInfo squarAdInfo = new CaulyAdInfoBuilder("CAULY_APP_CODE").build();
				cSquare = CaulySquare.initWithAdInfo(mainActivity, squarAdInfo);
				_Instance = new FttCaulyHelper();
				cSquare.setListener(_Instance);
			}
		});
	}

	public static void SetUserId(String userId) {
		cSquare.setCustomId(userId);
	}

	public static void ShowOfferWall() {
		cSquare.showOfferwall(mainActivity, "Cauly Offerwall");
	}

	/* Callback Functions */
	private native void CallBackCloseOfferwall();

	@Override
	public void onOpenOfferwall() {
	}

	@Override
	public void onCloseOfferwall(int retCode, String retMsg) {
		// Only the offer-wall close reaches native code, and retCode and retMsg are not passed on.
		CallBackCloseOfferwall();
	}

	@Override
	public void onOpenOfferDetails() {
	}

	@Override
	public void onCloseOfferDetails(int retCode, String retMsg) {
	}

	@Override
	public void onOfferStatusReceived(int returnCode, String options) {
	}

	@Override
	public void onOfferListReceived(int returnCode, String options, ArrayList<CaulySquareAd> adArray) {
	}
}
