/*
 * Stand-in for the Play billing helper (IabHelper, in-app billing v3) that GoogleActivity uses. There
 * is no store here: setup succeeds, and a purchase flow opens no store screen and ends unpaid, as if the
 * user cancelled, once the main thread runs again. Only a test's own call to completePendingPurchase,
 * made before that, ends the pending flow as paid; the purchase is then owned (it shows in the
 * inventory) until it is consumed. Nothing else is ever owned, so the inventory starts empty. As in the
 * real helper the listeners are called on the main thread.
 */
package com.dalritra.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static class PendingPurchase {
		final String sku;
		final int requestCode;
		final OnIabPurchaseFinishedListener listener;
		final String developerPayload;

		PendingPurchase(String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
			this.sku = sku;
			this.requestCode = requestCode;
			this.listener = listener;
			this.developerPayload = developerPayload;
		}
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// owned, not yet consumed purchases by product id
	private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();
	private PendingPurchase mPending = null;
	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup for " + mContext.getPackageName());
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inv;
				synchronized (IabHelper.this) {
					inv = new Inventory(mOwned);
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				IabResult result;
				synchronized (IabHelper.this) {
					Purchase owned = purchase == null ? null : mOwned.get(purchase.getSku());
					if (owned != null && TextUtils.equals(owned.getToken(), purchase.getToken())) {
						mOwned.remove(purchase.getSku());
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
					} else {
						result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming: item not owned");
					}
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + sku + ", request code " + requestCode);
		final PendingPurchase pending = new PendingPurchase(sku, requestCode, listener, extraData);
		// A new launch replaces any pending flow; Google's IabHelper throws IllegalStateException
		// while another async operation runs.
		synchronized (this) {
			mPending = pending;
		}
		post(new Runnable() {
			public void run() {
				endPendingUnpaid(pending);
			}
		});
	}

	// The helper opens no store screen, so a result for the pending flow ends it unpaid.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		PendingPurchase pending;
		synchronized (this) {
			pending = mPending;
		}
		if (pending == null || pending.requestCode != requestCode) {
			return false;
		}
		endPendingUnpaid(pending);
		return true;
	}

	/**
	 * For tests only: ends the pending purchase flow as paid with the given purchase JSON and signature
	 * (call it before the main looper runs the flow's cancel). Returns false when no flow is pending.
	 * JSON that does not parse ends the flow unpaid.
	 */
	public boolean completePendingPurchase(String purchaseJson, String signature) {
		PendingPurchase pending;
		synchronized (this) {
			pending = mPending;
			mPending = null;
		}
		if (pending == null) {
			return false;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseJson, signature);
		} catch (JSONException e) {
			pending.listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// The signature is kept but never checked; Google's IabHelper fails a purchase whose
		// signature does not verify.
		synchronized (this) {
			mOwned.put(purchase.getSku(), purchase);
		}
		pending.listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void dispose() {
		synchronized (this) {
			mDisposed = true;
			mPending = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	private void endPendingUnpaid(PendingPurchase pending) {
		synchronized (this) {
			if (mPending != pending) {
				return;
			}
			mPending = null;
		}
		logDebug("Purchase flow for " + pending.sku + " (payload " + pending.developerPayload + ") ended unpaid.");
		pending.listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
	}

	private void post(Runnable r) {
		synchronized (this) {
			// Once disposed, calls are dropped silently; Google's IabHelper throws
			// IllegalStateException instead.
			if (mDisposed) {
				return;
			}
		}
		mHandler.post(r);
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
