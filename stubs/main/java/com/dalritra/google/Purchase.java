/*
 * Stand-in for the Play billing helper's Purchase (com.dalritra.google): one purchase, read from the
 * purchase JSON the store signs (orderId, productId, purchaseTime, purchaseState, developerPayload,
 * purchaseToken) together with its signature.
 */
package com.dalritra.google;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// Google's Purchase also takes the token from "token"; only purchaseToken is read here.
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "Purchase(orderId: " + mOrderId + ", productId: " + mSku + ", purchaseTime: " + mPurchaseTime
			+ ", purchaseState: " + mPurchaseState + ", developerPayload: " + mDeveloperPayload + ")";
	}
}
