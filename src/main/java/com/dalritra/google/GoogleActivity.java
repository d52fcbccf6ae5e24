/*
 * Hosts the app's main activity, forwarding nearly every lifecycle callback to FunteroMain and
 * adding in-app billing through IabHelper. IAP_InitStore sets up the helper once and then queries
 * owned purchases. Each purchase not yet recorded is saved in the fttiap preferences, keyed by its
 * developer payload, and then consumed. IAP_Purchase opens the purchase flow with request code
 * 2012, and onActivityResult routes that result back to the helper. Outcomes reach FunteroMain as
 * store-kit event codes, and successful receipts also go to native code. While
 * alreadyShownStoreKit is set, no second purchase can start until a result clears it.
 */
package com.dalritra.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.IStoreActivity;
import com.dalritra.gof2d.utils.GofDialog;
import com.dalritra.localizer.Localizer;
import com.dalritra.promotion.promotionManager;
import com.dalritra.util.FttImageCacheManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GoogleActivity extends Activity implements IStoreActivity {
    private static final String TAG = "IAPVersion3";

	protected boolean mAppStarted = false;
	IabHelper mHelper = null;

	/**
	 * Tracks the consumption in progress: 1 for the batch from an inventory query, 2 after a
	 * successful purchase, 0 for none. consumeCount counts the batch down.
	 */
	private int consumeKind = 0;
    private int consumeCount = 0;
    /**
     * Starts true, so purchases report 1032 until setup succeeds.
     */
    private boolean iapLibInitFail = true;
	/**
	 * Set when a purchase flow opens and cleared by all three setIapResult variants; while it is
	 * set, both IAP_Purchase overloads do nothing.
	 */
	private boolean alreadyShownStoreKit = false;
	private boolean iapWorkPending = false;
	private String iapPendingChargeKey = "";
	/**
	 * Once setup has succeeded, later IAP_InitStore calls skip setup and only query the inventory
	 * again.
	 */
	private boolean alreadyInitialized = false;
	
    // Dialog IDs
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    
	public Handler mHandler;

	// 모든 부분을 처리.
	public FunteroMain funteroMain = new FunteroMain( this );

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intent handling and the image cache load run only when FunteroMain reports that creation
		// went ahead.
		if( funteroMain.onMainActivityCreated() ) {
			funteroMain.onNewIntent( getIntent() );
			FttImageCacheManager.getInstance().LoadAllImageCache();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		funteroMain.onStart();
	}

	@Override
	public void startActivity(Intent intent) {
		// FunteroMain is told before every outgoing activity start; IAP_Purchase calls the same
		// hook itself before launchPurchaseFlow.
		funteroMain.onOtherActivityWilleBeStarted();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		funteroMain.onOtherActivityWilleBeStarted();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{		
			// FunteroMain sees every result first, and the request-code branch below runs whatever
			// it returns.
			if (!funteroMain.onActivityResult(requestCode, resultCode, intent)) {
				super.onActivityResult(requestCode, resultCode, intent);
			}

		//Pass on the activity result to the helper for handling
		if (requestCode == 2010) {
			// 사용안함.
		} else if (requestCode == 2012){
				// 2012 is the request code IAP_Purchase passes to launchPurchaseFlow, so the
				// helper can complete that purchase flow.
				if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, intent)) {
					super.onActivityResult(requestCode, resultCode, intent);
				}
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		funteroMain.onNewIntent(intent);
	}
	@Override
	protected void onPause() {
		// FunteroMain gets one hook before super.onPause and one after it.
		funteroMain.onPauseBefore();
		super.onPause();
		funteroMain.onPauseAfter();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// promotion.
		promotionManager.getInstance().startSession();
		promotionManager.getInstance().reportForAction( promotionManager.Action_FirstStart );
		promotionManager.getInstance().reportForAction( promotionManager.Action_OnResume );

		if( !mAppStarted ) {
			// 제일 처음 시작할때.. 플래그 셋팅해서 이 함수 한번만 부를 수 있도록 한다.
			mAppStarted = true;
			
			// 처음 시작에 대한 처리.
			funteroMain.doSplash();
		} else {
			// 다시 돌아온것에 대한 처리.
			funteroMain.onResume();
		}	
	}
	@Override
	protected void onStop() {
		funteroMain.onStop();
		super.onStop();
	}
	@Override
	protected void onRestart() {
		funteroMain.onRestart();
		super.onRestart();
	}
	@Override
	public void onDestroy() {
		if( "3".equals("3") ) {
			if( mHelper != null ) {
				// The helper is disposed before FunteroMain's destroy hooks run. Nulling it makes
				// the billing listeners return early if they fire afterwards.
				mHelper.dispose();
				mHelper = null;
			}
		}

    	// 모든 처리를 위임한다.
		funteroMain.onDestroyBefore();
		super.onDestroy();
		funteroMain.onDestroyAfter();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onBackPressed() {
		// Back presses are handled entirely by FunteroMain; super is not called, so the default
		// finish does not happen.
		funteroMain.onBackPressed();
	}
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening.
		return false;
	}
	
	/**
	 * 메뉴를 띄우고 싶지 않다면 무시하여야 한다.
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
	}	
    
	@Override
	public void goDownloadStore(String pid) {
		if( pid == null || pid.length() < 1 ) {
			Localizer.getProductID();
		}
	}

	// ---------------------------------------------------
	// 결제.
	// ---------------------------------------------------
	public void IAP_InitStore() {
		Log.e(TAG, "IAP_InitStore #1");
		if( "3".equals("3") ) {
			Log.e(TAG, "IAP_InitStore #2");
			// The helper is created once and reused by every later call.
			if (mHelper == null) mHelper = new IabHelper(this);
			Log.e(TAG, "IAP_InitStore #3");
			
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);

			// After a successful setup, a repeat call only queries purchases again, posted to the
			// main activity's UI thread.
			if (alreadyInitialized) {
				Log.e(TAG, "already initialized.");
	            FunteroMain.getMainActivity().runOnUiThread(new Runnable() {
	                public void run() {
	        			IAP_CheckConsume();
	                }
	            });			
			} else {
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.e(TAG, "Setup finished.");

						// On failure the user sees a notice and purchases stay blocked by
						// iapLibInitFail. alreadyInitialized stays false, so the next call tries
						// setup again.
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.e(TAG, "Problem setting up in-app billing: " + result);
		                    GofDialog alert = new GofDialog(GoogleActivity.this, 
		                    								getString(FunteroMain.getResId("string", "notice_title")), 
		                    								getString(FunteroMain.getResId("string", "iap_init_fail")), 
		                    								new GofDialog.IResultListener() {
		        										public void onDialogResult(int result, Object param) {
		        											// click YES
		        										}
		                    							});
		                    alert.show( -1, getString(FunteroMain.getResId("string", "btn_ok")), "" );
		
		                    iapLibInitFail = true;
						} else {
							Log.e(TAG, "onIabSetupFinished Success");
							iapLibInitFail = false;
			    			alreadyInitialized = true;
			    			
							// Have we been disposed of in the meantime? If so, quit.
							if (mHelper == null)  return;

							// IAB is fully set up. Now, let's get an inventory of stuff we own.
							Log.e(TAG, "Setup successful. Querying inventory.");
		                    IAP_CheckConsume();	                    
						}
					}
				});
			}
		}
	}
	
	private void IAP_CheckConsume () {
		// Starts an asynchronous inventory query whose result arrives in mGotInventoryListener.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Records and consumes each owned purchase whose payload is not yet stored; a failed query
		// is reported as error 5.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		    Log.d(TAG, "Query inventory finished.");
		    if ( mHelper == null) return;
		    if (result.isFailure()) {
			    Log.e(TAG, "Failed to query inventory: " + result);
			    setIapResultWithError(5);
			    return;
		    }
		    
		    Log.d(TAG, "Query inventory was successful.");	        
	        
		    List<Purchase> purchases = inventory.getAllPurchases();
		    Log.d(TAG, "get purchases from inventory. purchase info = " + purchases.toString());
	        
		    // Kind 1 with the purchase count starts a batch that mConsumeFinishedListener counts
		    // down. For example, 3 owned purchases give consumeCount 3, and the third successful
		    // consume resets consumeKind to 0.
		    consumeKind = 1;
		    consumeCount = purchases.size();
		    
		    if (consumeCount == 0)  {
		    } else {
		    		synchronized (this) {
		                final SharedPreferences prefs = getSharedPreferences("fttiap", Activity.MODE_PRIVATE);
		                for (Purchase singlepurchase : purchases) {
		                    Log.d(TAG, "productIDs name : " + singlepurchase.toString());
		                    Log.d(TAG, "Store in SharedPreferences. name" + singlepurchase.getSku());
		                    // Consume the purchase
		                    String developerPayload = singlepurchase.getDeveloperPayload();
		                    // The tid- entry holds the payload itself, so a match means this
		                    // purchase is already recorded and is not consumed again.
		                    String reg_value = prefs.getString("tid-" + developerPayload, "");
		                    if (!singlepurchase.getDeveloperPayload().equals(reg_value)) {
		                        //전에 받은 데이터가 같은것이 아니면 새로운 것의 로컬 스토리지로 데이타를 저장한다
		                        SharedPreferences.Editor edit = prefs.edit();
		                        // Each purchase is stored as four entries, tid-, sd-, sig- and
		                        // proid-, all suffixed by the payload;
		                        // IAP_RemoveUnprocessedTransaction removes the same four.
		                        edit.putString("tid-" + developerPayload, developerPayload);
		                        edit.putString("sd-" + developerPayload, singlepurchase.getOriginalJson());
		                        edit.putString("sig-" + developerPayload, singlepurchase.getSignature());
		                        edit.putString("proid-" + developerPayload, singlepurchase.getSku());
		                        // commit writes the record before consumeAsync is started, so the
		                        // data is on disk before the consume is requested.
		                        edit.commit();
		                        Log.d(TAG, "We have " + singlepurchase.getSku() + "Consuming it.");
		                        mHelper.consumeAsync(inventory.getPurchase(singlepurchase.getSku()), mConsumeFinishedListener);
		                    }
		      			}
		    		}
		    }
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	    }
	};
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// With kind 1 the batch ends when the count reaches zero; with kind 2 the first successful
		// consume ends it. A failed consume is reported as error 5 and leaves both counters
		// unchanged.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				Log.d(TAG, "purchase JSON = " + purchase.getOriginalJson());
				Log.d(TAG, "purchase Signature = " + purchase.getSignature());
				Log.d(TAG, "consumed kind = " + consumeKind + ", consumed count = " + consumeCount);
				if( consumeKind == 1 ) {
					consumeCount --;
					if( consumeCount == 0 ) {
						consumeKind = 0;
					}
				} else if( consumeKind == 2 ) {
					consumeKind = 0;
				}
			}
			else {
				Log.e(TAG, "Error while consuming: " + result);
				setIapResultWithError(5);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Success sets kind 2 and reports the signed data. Response -1005 gives code 4, and any
		// other failure gives error 5.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) return;
			if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				consumeKind = 2;
				setIapResult ( purchase.getOriginalJson(), purchase.getSignature());
			} else if (result.getResponse() == -1005) {
				// user canceled.
				setIapResult( 4 );
			} else {
				setIapResultWithError( 5 );
			}
		}
	};
    
	private void iapBillingSupported( boolean supported ) {
		iapLibInitFail = !supported;
	}
	private void setIapResult(int ecode) {
		//이미 처리가 끊긴 상태.
		alreadyShownStoreKit = false;
		// Passes a bare code on; for example, 4 when the user cancels or declines the agree
		// dialog.
		funteroMain.setStoreKitEvent(ecode);
	}
	private void setIapResult(String signed_data, String signature) {
		//이미 처리가 끊긴 상태.
		alreadyShownStoreKit = false;

		// Native code receives the receipt JSON and signature before the success code 3 is raised.
		gotVerifyInfo(signed_data, signature);

		int ecode = 3;
		funteroMain.setStoreKitEvent(ecode);
	}
	private void setIapResultWithError(int ecode) {
		//이미 처리가 끊긴 상태.
		alreadyShownStoreKit = false;
		String emsg;
		// Each listed code picks a localized message, and unlisted codes fall back to the service
		// error text; the code is then appended. For example, 1032 gives the iap_service_err text
		// followed by " : 1032".
		switch( ecode ) {
		case 4:
			emsg = FunteroMain.getResString("string", "iap_is_canceled");
			break;
		case 5:
			emsg = FunteroMain.getResString("string", "iap_is_failed");
			break;
		case 1032:
			emsg = FunteroMain.getResString("string", "iap_service_err");
			break;
		case 1037:
			emsg = FunteroMain.getResString("string", "iap_ack_fail");
			break;
		case 1123:
			emsg = FunteroMain.getResString("string", "iap_etc_err");
			break;
		default:
			emsg = FunteroMain.getResString("string", "iap_service_err");
			break;
		}
		emsg = emsg + " : " + ecode;
		
		funteroMain.setStoreKitEventWithMsg(ecode, emsg);
	}

	private native void gotVerifyInfo( String signed_data, String signature );
    
    
	private native void RetrieveIapUnprocessedTransaction( String transactionId, String transactionData );
    
	// return 'true': remains some transactions need to process
	public boolean IAP_ExistUnprocessedTransaction()
	{
		// One recorded purchase makes four entries. So three or more entries count as pending
		// data, every entry is handed to native code by key, and the method returns true. One or
		// two entries are taken as broken, and the whole fttiap store is cleared.
		boolean ret = false;
		synchronized( this ) {
			SharedPreferences prefs = getSharedPreferences("fttiap", Activity.MODE_PRIVATE);
			Map<String, ?> datas = prefs.getAll();
			int cntOfTransaction = datas.size();
  
			if( cntOfTransaction >= 3 ) // 3: tid + sd + sig
			{
				for( String skey : datas.keySet() ) {
					// Each value is turned into a string with toString, so native code gets every
					// entry as its key and stored string.
					String data = datas.get(skey).toString();
					RetrieveIapUnprocessedTransaction( skey, data );
				}
				ret = true;
			}
			else if( cntOfTransaction > 0 )
			{
				// invalid.
				SharedPreferences.Editor edit = prefs.edit();
				edit.clear();
				edit.commit();
			}
		}
		return ret;
	}

	/**
	 * tid is the developer payload, which IAP_Purchase sets to the transaction id; the four
	 * entries written for that purchase are removed together.
	 */
	public void IAP_RemoveUnprocessedTransaction( String tid ) {
		synchronized( this ) {
			final SharedPreferences prefs = getSharedPreferences("fttiap", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();	    	
			edit.remove("tid-" + tid);
			edit.remove("sd-" + tid);
			edit.remove("sig-" + tid);
			edit.remove("proid-" + tid);
			edit.commit();
		}
	}
	
	public void IAP_Purchase( String transactId, String Charge_key, String serviceType ) {
		// Event code 1 goes out before the flow opens. The transaction id is sent as the developer
		// payload, which later keys the fttiap records.
		if( !alreadyShownStoreKit ) {
			if( "3".equals("3") ) {
				if (iapLibInitFail) {
					setIapResultWithError( 1032 );
				} else {
					alreadyShownStoreKit = true;
					funteroMain.setStoreKitEvent(1);
					
					final String tid = transactId;
					final String chargekey = Charge_key;
					  
					funteroMain.onOtherActivityWilleBeStarted();
	    			// Request code 2012 is the one onActivityResult hands back to the helper.
	    			mHelper.launchPurchaseFlow(this, chargekey, 2012, mPurchaseFinishedListener, tid);
				}
			}
		}
	}

	
	/**
	 * Rebuilds the purchase from its JSON and signature and consumes it on the main looper's
	 * thread. If the JSON does not parse, no consume starts and no event is raised.
	 */
	public void IAP_Consume ( final String originalJson, final String signature )
	{
		Purchase purchase;
		try {
			purchase = new Purchase(originalJson, signature);
				Handler handler = new Handler (Looper.getMainLooper());
			    
				handler.post(new Runnable() {
					public void run() {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
		} catch (JSONException e) {
			
		}
		
	}

	/**
	 * With need_buy_agree, a yes/no dialog naming the item and price opens on the UI thread. Only
	 * result -1 goes on to the three-argument IAP_Purchase, and any other result gives code 4.
	 * Without it, the purchase starts at once.
	 */
	public void IAP_Purchase( boolean need_buy_agree, String transactId, String Charge_key, String itemname, int price, String serviceType ) {
		if( !alreadyShownStoreKit ) {
			if( "3".equals("3") ) {
				if (iapLibInitFail) {
					// Here a failed setup raises 1032 as a plain event with no message, unlike the
					// three-argument overload.
					funteroMain.setStoreKitEvent(1032);
				} else {
					iapPendingChargeKey = Charge_key;
					
					if( need_buy_agree ) {
			            FunteroMain.getMainActivity().runOnUiThread(new Runnable() {
			                public void run() {
	            				// 물품과 가격을 보여주고 알림대화상자를 띄운다.
	                        	String tTitle = FunteroMain.getResString("string", "notice_title");
	            				int won = price / 100;
	            				int sent = price % 100;

	            				String tMsg = FunteroMain.getResString("string", "iapagree_contents");
	            				String sitem = "'"+itemname+"'";
	            				String sprice = Integer.toString(price);
	            				// The ITEM and PRICE placeholders in the localized text are
	            				// replaced. For example, itemname Gem and price 1200 give 'Gem'
	            				// and 1200.
	            				tMsg = tMsg.replace("ITEM", sitem);
	            				tMsg = tMsg.replace("PRICE", sprice);
	            				String ok_name = FunteroMain.getResString("string", "dlg_yes");
	            				String can_name = FunteroMain.getResString("string", "dlg_no");
                    			GofDialog dlg = new GofDialog(FunteroMain.getMainActivity(), tTitle, tMsg, 1, ok_name, can_name, new GofDialog.IResultListener() {
    								public void onDialogResult(int result, Object param) {
    									if( result == -1 ) {
    										IAP_Purchase( transactId, Charge_key, serviceType );
    									}
    									else {
    										setIapResult( 4 );
    									}
    								}
                        		});
                        		dlg.show();
			                }
			            });
					} else { 
	        		    	IAP_Purchase( transactId, Charge_key, serviceType );
					} 
				}
			}
		}
	}
    
	/**
	 * Only the two listed IDs build a dialog; any other ID, including
	 * DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID, returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(0, 1);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(0, 2);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * Builds a warning that cannot be cancelled, with an OK button and a second button that opens
	 * the help page filled in for the current locale.
	 */
	private Dialog createDialog(int errorCode, int messageId) {
		String helpUrl = replaceLanguageAndRegion("http://market.android.com/support/bin/answer.py?answer=1050566&amp;hl=%lang%&amp;dl=%region%");
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(errorCode)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
					startActivity(intent);
				}
			});
		return builder.create();
	}
    
	/**
	 * Placeholders are filled from the default locale in lower case. For example, language ko with
	 * country KR turns %lang% into ko and %region% into kr.
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

}
