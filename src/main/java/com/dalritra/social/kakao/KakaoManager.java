/*
 * Connects the app to the Kakao SDK and passes results to native code. The constructor reads the
 * client id and secret from resources and builds the SDK object. It restores the saved access and
 * refresh tokens from private preferences and installs a listener that writes new tokens back.
 * Login, logout, user, friends, unregister and link-message calls forward to the SDK, and most SDK
 * replies return through handlers built in SetResponseHandler, which pass a success flag and the
 * reply's JSON text to native callbacks. Launch intents are parsed into sender, reason and extra
 * parameters, which stay on the instance until the caller reads or clears them.
 */
package com.dalritra.social.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.dalritra.adPromotion.adPromotionAct;
import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.localizer.Localizer;
import com.dalritra.social.base.SocialAdapter;
import com.dalritra.util.FttPromotionPartner;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.util.KakaoTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter held by one Activity. The SDK object lives in the static field kakao, so every instance
 * shares it, and constructing another instance replaces it with a new one built from that
 * instance's Activity.
 */
public class KakaoManager implements SocialAdapter
{
	/**
	 * Launch-link prefix ending in the query marker. parserIntent does not use this constant; it
	 * matches against Kakao_Client_Redirect, which initClient builds at runtime from the resource
	 * id.
	 */
	public static final String INTENT_PREFIX = "kakaoYOUR_KAKAO_CLIENT_ID://exec?";
	public static final String EVENT_INTENT_PREFIX = "kakaoeventYOUR_KAKAO_CLIENT_ID://exec?";
	public static final String INSTALL_URL = "http://apps.example/app/bow";
	/**
	 * Query keys that sendMessageExt writes into the execute URL and parserIntent reads back out
	 * of a launch intent.
	 */
	public static final String INTENT_KEY_SENDER = "sender";
	public static final String INTENT_KEY_REASON = "reason";
	private static Charset KakaoLinkCharset =  Charset.forName("UTF-8");
	private static String KakaoLinkEncoding = KakaoLinkCharset.name();
	/**
	 * Filled by initClient from string resources; the two redirect fields are derived from the id.
	 */
	private String Kakao_Client_ID;
	private String Kakao_Client_Secret;
	private String Kakao_Client_Redirect;
	private String Kakao_Client_Event_Redirect;
	
    /**
     * Name of the private preferences file that holds the saved access_token and refresh_token
     * pair.
     */
    public static final String PREF_KEY = "test.kakao.auth.pref.key";
    public static final String TAG= "KAKAO";
    /**
     * Shared by all instances; the public methods check it for null before each SDK call.
     */
    public static Kakao kakao = null;
    
    private static KakaoManager kMgr =null;
    /**
     * Sender parsed from the last launch intent; a later intent without a valid sender key leaves
     * the old value in place.
     */
    private long mIntentSender;
    /**
     * A reason of -1 means no push reason has been seen; any value of 0 or more makes parserIntent
     * report a push intent.
     */
    private int mIntentReason;
    /**
     * Stays null until parserIntent meets a key other than sender or reason, and goes back to null
     * after clearIntentExtra.
     */
    private Map<String, String> mIntentParams;
	
    private Activity mActivity;
    
    private boolean isPushEnabled;
    
    public void initClient()
    {
		Kakao_Client_ID = FunteroMain.getResString("string", "kakao_client_id");
		Kakao_Client_Secret = FunteroMain.getResString("string", "kakao_client_secret");
		Kakao_Client_Redirect = "kakao" + Kakao_Client_ID + "://exec";
		Kakao_Client_Event_Redirect = "kakaoevent" + Kakao_Client_ID + "://exec";
    }

    public KakaoManager(Activity activity){
    	MyLog.d(TAG,"KakaoManager create Instance");
    	mActivity = activity;
        Context context = mActivity;
        mIntentParams = null;
        
        isPushEnabled = true;
        
        // Credentials are loaded before the SDK object is built, because its constructor takes the
        // id and the secret.
        initClient();
        
        try{
        	kakao = new Kakao(context.getApplicationContext(), Kakao_Client_ID, Kakao_Client_Secret);
        }
        catch(Exception exp) {
        	exp.printStackTrace();
        }
        
        kakao.setLogLevel(Kakao.LogLevel.Verbose);
        // Private preferences survive restarts, so a saved session can be restored without a new
        // login.
        final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Keeps the stored tokens consistent: both are written only when both are non-empty, and
        // otherwise both are removed, so the file never holds one token without the other.
        Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
            @Override
            public void onSetTokens(final String accessToken, final String refreshToken) {
            	MyLog.d(TAG, "KakaoTokenListener onSetTokens accessToken: " + accessToken + "\n refreshToken: "+ refreshToken);
                if (KakaoTextUtils.isEmpty(accessToken) == false && KakaoTextUtils.isEmpty(refreshToken) == false) {
                    // commit writes synchronously, so the tokens are on disk before the callback
                    // returns.
                    pref.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
                } else {
                    pref.edit().remove("access_token").remove("refresh_token").commit();
                }
            }
        };
        
        // The listener is installed before the stored tokens are handed over, so token changes the
        // SDK makes from this point on are persisted.
        kakao.setTokenListener(tokenListener);
        // Both values are null on a first run, or after the listener has cleared them.
        final String accessToken = pref.getString("access_token", null);
        final String refreshToken = pref.getString("refresh_token", null);
        kakao.setTokens(accessToken, refreshToken);
             
        // The handlers have to exist before any SDK call receives them, so they are built before
        // the constructor returns.
        SetResponseHandler();
        mIntentReason = -1;
    }    
    
    @Override
    public void authorize() {
        // Result arrives through loginResponseHandler and is passed to onLoginResult.
        if (kakao != null) {
        	kakao.authorize(loginResponseHandler);
        }
    }
    
    /**
     * True only when the SDK object exists and reports holding tokens; this method does not
     * contact the server.
     */
    public boolean isValidSession(){
    	return (kakao!=null)?(kakao.hasTokens()):false; 
    }

    @Override
    public void login() {
        if(kakao != null){ 
            // The SDK call is posted to the UI thread, so callers on other threads, such as native
            // code, can call this method.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	kakao.login(mActivity, loginResponseHandler);
                }
            });
        }    	    	
    }

    @Override
    public void logout() {
        if(kakao != null){ 
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	kakao.logout(logoutResponseHandler);
                }
            });   	    	
        }
    }

    @Override
    public void localUser() {
        if(kakao != null){
        	// With tokens present, the user lookup runs on the UI thread and its result returns
        	// through localUserResponseHandler.
        	if(isValidSession()==true){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	kakao.localUser(localUserResponseHandler);
                    }
                });
            	
        	} else {
            	// Without tokens, an authorization is started and native code is told at once that
            	// the lookup failed; the authorization result arrives later through onLoginResult.
            	kakao.authorize(loginResponseHandler);
            	onLocalUserResult(false,null);
        	}
        }
    }
    
    @Override
    public void getFriends(){
    	if(kakao!= null){
    		// Runs on the caller's thread, unlike the other SDK calls here; the result returns
    		// through onFriendsResult.
    		kakao.friends(friendsResponseHandler);
    	}
    }
    
    @Override
    public void unregister() {
        if(kakao != null){       	
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Completion and failure are both reported through onRegisterResult.
                	kakao.unregister(unregiserResponseHandler);
                }
            });
        }
    }

    @Override
    public void sendMessage(String inMsg, long inUsn) {
        if(kakao != null){
        	// Delegates with no execute URL, so neither platform entry gets an executeurl key.
        	sendMessageExtImpl(inMsg, inUsn, null);
        }
    }

    /**
     * Builds one metadata map for Android and one for iOS, in that order, each marked as a phone.
     * The executeurl key is added to both only when extStr is non-empty.
     */
    void sendMessageExtImpl(String inMsg, long inTargetUsn, String extStr) {
        ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
        Map<String, String> metaInfoAndroid = new HashMap<String, String>();
        
        metaInfoAndroid.put("os", "android");
        metaInfoAndroid.put("devicetype", "phone");
        if(extStr!=null && extStr.length()>0) {
        	metaInfoAndroid.put("executeurl", extStr);
        }
        metaInfo.add(metaInfoAndroid);

        Map<String, String> metaInfoIos = new HashMap<String, String>();
        metaInfoIos.put("os", "ios");
        metaInfoIos.put("devicetype", "phone");
        if(extStr!=null && extStr.length()>0) {
        	metaInfoIos.put("executeurl",extStr);
        }
        metaInfo.add(metaInfoIos);
        
        if(kakao != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });        	
        }    	
    }
    
    @Override
    public void sendMessageExt(String inMsg, long inTargetUsn, long inSourceUsn, int inReason)
    {
        if(kakao != null){
        	// With a source of 42 and a reason of 3 the string is "sender=42&reason=3", which is
        	// the query form that parserIntent splits back into mIntentSender and mIntentReason.
        	String extStr = String.format("%s=%d&%s=%d",INTENT_KEY_SENDER,inSourceUsn,INTENT_KEY_REASON,inReason);
        	sendMessageExtImpl(inMsg, inTargetUsn, extStr);
        }
    }
    
    /**
     * Passes the caller's extra string through unchanged as the execute URL.
     */
    public void sendMessageExt(String inMsg, long inTargetUsn, String inExtra) {
        if(kakao != null){
        	MyLog.d(TAG, "sendMessageExt - message :" +inMsg);
        	sendMessageExtImpl(inMsg, inTargetUsn, inExtra);
        }
    }

    @Override
    public void sendPaymentInfo(String inPlatform, String inPrice, String inCurrency){
    }
    
    /**
     * The image is downloaded on a background thread, and the message is built and sent in
     * onPostExecute on the UI thread. When a URL is given but the download or decode fails, native
     * code gets onSendMessageResult(false, null) and nothing is sent. Without a URL, the message
     * goes out with no image keys. A target USN of 1001 becomes the string "1001".
     */
    private void sendImageMsgImp(final String inKeyword, final long inTargetUsn, final String inUrl, final String extStr, final String inTempletdID, final String tagValue1, final String tagValue2)
    {
    	final String tId = Long.toString(inTargetUsn);
    	MyLog.d(TAG, "sendImageMsgImp tId: " + tId);
    	
        if(kakao != null){
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                	// A null or empty URL skips the network request entirely.
                	return inUrl!=null && inUrl.length()>0 ? getBitmapFromURL(inUrl) : null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                	MyLog.d(TAG,"sendImageMsgImp ====================");
                	HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
                    
                	if(inUrl!=null && inUrl.length()>0) {
                	if(bitmap == null) {
                		MyLog.d(TAG,"Bitmap is null!!!");
                		onSendMessageResult(false,null);
                		return;
                	}
                	MyLog.d(TAG,"Url : "+inUrl);
                	MyLog.d(TAG,"Image W : "+bitmap.getWidth()+",Image H : "+bitmap.getHeight());
                	
                	// The width and height are taken from the decoded bitmap, so they always match
                	// the image sent.
                	linkMessageMetaInfo.put("imageWidth", bitmap.getWidth());
                	linkMessageMetaInfo.put("imageHeight", bitmap.getHeight());
                	linkMessageMetaInfo.put("image", bitmap);
                
                	}
                	
                	// Keyword pairs go in first, so the executeurl and tag keys added after them
                	// overwrite any keyword pair that uses the same name.
                	if(inKeyword!=null && inKeyword.length()>0) {
                		pushKeywordMeta(linkMessageMetaInfo, inKeyword);
                	}
                	
                	if(extStr!=null && extStr.length()>0) {
                		MyLog.d(TAG, "===>Extra Str :"+extStr);
                		linkMessageMetaInfo.put("executeurl", extStr);
                	}                	

                	// Empty tag values are left out, so sendImageMsgExt, which passes two empty
                	// tags, sends no tag keys.
                	if(tagValue1!=null && tagValue1.length()>0)
                		linkMessageMetaInfo.put("tag_1", tagValue1);
                	if(tagValue2!=null && tagValue2.length()>0)
                		linkMessageMetaInfo.put("tag_2", tagValue2);
                
                	// The SDK reply returns through sendMsgResponseHandler, which reports it to
                	// onSendMessageResult.
                	kakao.sendLinkMessage(mActivity.getApplicationContext(), sendMsgResponseHandler, tId, inTempletdID, linkMessageMetaInfo);            		            	
                }
            }.execute();
        }    	
    	
    	
    }

    
    /**
     * Reads target_usn, img_url, extra, templete_id, tag_1 and tag_2 in that order. getString
     * throws on the first missing key, and the catch leaves that field and every later field at
     * its empty default. For example, a JSON with only target_usn "77" sends to 77 with no image,
     * extra or template. A target_usn that is not a number throws NumberFormatException, which
     * this catch does not handle.
     */
    public void  SendMsgTemplete(String jsonStr)
    {
    	long inTargetUsn = 0;
    	String inUrl = "";
    	String inExtra = "";
    	String inTempletId = "";
    	String tagValue1 = "";
    	String tagValue2 = "";
    	
    	MyLog.d(TAG, "[[[SendMsgTemplete]]] jsonStr: "+jsonStr);
    	try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String usn = jsonObj.getString("target_usn");
			inTargetUsn = Long.valueOf(usn);
			inUrl = jsonObj.getString("img_url");
			inExtra = jsonObj.getString("extra");
			inTempletId = jsonObj.getString("templete_id");
			tagValue1 = jsonObj.getString("tag_1");
			tagValue2 = jsonObj.getString("tag_2");			
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	// The keyword is passed as an empty string, so no keyword pairs are merged.
    	sendImageMsgExt2("", inTargetUsn, inUrl, inExtra, inTempletId, tagValue1, tagValue2);
    }
    
    
    /**
     * Logs every argument and then forwards to sendImageMsgImp, including both tag values.
     */
    public void sendImageMsgExt2(String inKeyword, long inTargetUsn, String inUrl, String inExtra, String inTempletId, String tagValue1, String tagValue2) {
    	MyLog.d(TAG, "[[[sendImageMsgExt2]]] \ninKeyword: "+inKeyword+"\ninTargetUsn: "+inTargetUsn+"\ninUrl: "+inUrl+"\ninExtra: "+inExtra+
    			"\ninTempletId: "+inTempletId+
    			"\ntagValue1: "+tagValue1+
    			"\ntagValue2: "+tagValue2);
    	sendImageMsgImp(inKeyword, inTargetUsn, inUrl, inExtra, inTempletId, tagValue1, tagValue2);
    	
    }

    
    /**
     * Same as sendImageMsgExt2 but with empty tags, which sendImageMsgImp leaves out of the
     * message.
     */
    public void sendImageMsgExt(String inKeyword, long inTargetUsn, String inUrl, String inExtra, String inTempletId) {
    	MyLog.d(TAG, "[[[sendImageMsgExt]]] \ninKeyword: "+inKeyword+"\ninTargetUsn: "+inTargetUsn+"\ninUrl: "+inUrl+"\ninExtra: "+inExtra+"\ninTempletId: "+inTempletId);
    	sendImageMsgImp(inKeyword, inTargetUsn, inUrl, inExtra, inTempletId, "","");
    }
    
    // Splits "key=value&key=value" pairs into the meta info map
    private void pushKeywordMeta(HashMap<String, Object> inMap, String inKeyword) {
    	
    	// Each segment must split into exactly two parts. With "a=1&b=&c=2=3" only a maps to 1:
    	// split drops the trailing empty string, so "b=" gives one part, and "c=2=3" gives three
    	// parts.
    	if(inKeyword.length()>0) {
    		
    		String[] sArray = inKeyword.split("&");
        	for(int i=0;i<sArray.length;i++) {
        		MyLog.d(TAG,"sArray["+i+"]:"+sArray[i]);
        		String[] kArray = sArray[i].split("=");
        		if(kArray.length==2) {
        			inMap.put(kArray[0], kArray[1]);
        		}
        	}
    	}
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (kakao != null) {
            // Must be called from the Activity's onActivityResult so that a login finished in
            // another screen returns through loginResponseHandler.
            kakao.onActivityResult(requestCode, resultCode, data, mActivity, loginResponseHandler);
        }
    }
    
    /**
     * Declared native, so these are implemented through JNI; the response handlers below call the
     * private ones to deliver results.
     */
    public native void onPostStoryResult(boolean success, String result);
    public native String GetUserId();

    private native void onLoginResult(boolean success, String result);
    private native void onLogoutResult(boolean success, String result);
    private native void onLocalUserResult(boolean success, String result);
    private native void onFriendsResult(boolean success, String result);
    private native void onRegisterResult(boolean success, String result);
    private native void onSendImageLinkResult(boolean success, String result);
    private native void onSendMessageResult(boolean success, String result);
    
    private native void onStartPostResult(boolean success, String result);
    
  
    /**
     * All handlers are null until the constructor calls SetResponseHandler.
     */
    private KakaoResponseHandler loginResponseHandler;
    private KakaoResponseHandler logoutResponseHandler;
    private KakaoResponseHandler localUserResponseHandler;
    private KakaoResponseHandler friendsResponseHandler;
    private KakaoResponseHandler unregiserResponseHandler;
    private KakaoResponseHandler sendMsgResponseHandler;
    
	private KakaoResponseHandler sendPaymentInfoHandler;
	private KakaoResponseHandler setPushAlertHandler;
	private KakaoResponseHandler sendPushHandler;
	private KakaoResponseHandler getPushInfoHandler;
	private KakaoResponseHandler regigstPushTokenHandler;
	private KakaoResponseHandler unregigstPushTokenHandler;
    
    /**
     * For each request type, onError reports false with the JSON text, or null when there is no
     * body, and onComplete reports true with the JSON text. The payment and push-token handlers
     * only log. setPushAlert and sendPush both report through onSendImageLinkResult. The
     * push-token handlers also update isPushRegisted.
     */
    private void SetResponseHandler(){
        // Only the login handler is built on the application context; the others use the Activity.
        loginResponseHandler = new KakaoResponseHandler(mActivity.getApplicationContext()) {
            @Override
            protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onLoginResult(false,null);
            	}else{
                	onLoginResult(false,result.toString());
            	}
            	
            }
            
            @Override
            protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	onLoginResult(true,result.toString());
            }


        };
        
        logoutResponseHandler = new KakaoResponseHandler(mActivity){
			@Override
			protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onLogoutResult(false,null);
            	}else{
                	onLogoutResult(false,result.toString());
            	}				
			}

			@Override
			protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				onLogoutResult(true,result.toString());
			}
        };
        
        localUserResponseHandler = new KakaoResponseHandler(mActivity) {
            @Override
            protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onLocalUserResult(false,null);
            	}else{
            		onLocalUserResult(false,result.toString());
            	}
            }

            @Override
            protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	onLocalUserResult(true,result.toString());
            }
        };
        
        friendsResponseHandler = new KakaoResponseHandler(mActivity) {
            @Override
            protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onFriendsResult(false,null);
            	}else{
            		onFriendsResult(false,result.toString());
            	}
            }

            @Override
            protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                onFriendsResult(true, result.toString());
            }
        };
        
        // Unregister results go to onRegisterResult on both paths.
        unregiserResponseHandler = new KakaoResponseHandler(mActivity) {
            @Override
            protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onRegisterResult(false,null);
            	}else{
            		onRegisterResult(false,result.toString());
            	}
            }

            @Override
            protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	onRegisterResult(true,result.toString());
            }
        };
        
        sendMsgResponseHandler = new KakaoResponseHandler(mActivity) {
            @Override
            protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	if(result == null){
            		onSendMessageResult(false,null);
            	}else{
            		onSendMessageResult(false,result.toString());
            	}
            }

    

            @Override
            protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	onSendMessageResult(true,result.toString());
            }
        };

        
        ///////////////////////////////////////////////////////////
        sendPaymentInfoHandler = new KakaoResponseHandler(mActivity) {
             @Override
             protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                MyLog.d(TAG,"sendPaymentInfo Fail Response = (httpStatus:"+httpStatus+")" +
                        ", (kakaoStatus:"+kakaoStatus+")" + result);
             }

             @Override
             protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                 MyLog.d(TAG,"sendPaymentInfo Succ = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);
             }
        };
        
        // Shares the onSendImageLinkResult callback with sendPushHandler, so native code cannot
        // tell from the callback which of the two requests answered.
        setPushAlertHandler =  new KakaoResponseHandler(mActivity) {
             @Override
             protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                MyLog.d(TAG,"setPushAlert Fail Response = (httpStatus:"+httpStatus+")" +
                        ", (kakaoStatus:"+kakaoStatus+")" + result);
            	if(result == null){
            		onSendImageLinkResult(false,null);
            	}else{
                	onSendImageLinkResult(false,result.toString());
            	}
             }

             @Override
             protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                 MyLog.d(TAG,"setPushAlert Succ = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);
                 
                 onSendImageLinkResult(true,result.toString());
             }
        };
        
        sendPushHandler =  new KakaoResponseHandler(mActivity) {
             @Override
             protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                MyLog.d(TAG,"sendPush Fail Response = (httpStatus:"+httpStatus+")" +
                        ", (kakaoStatus:"+kakaoStatus+")" + result);
            	if(result == null){
            		onSendImageLinkResult(false,null);
            	}else{
                	onSendImageLinkResult(false,result.toString());
            	}
            	
             }

             @Override
             protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                 MyLog.d(TAG,"sendPush Succ = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);
                 onSendImageLinkResult(true,result.toString());
             }
        };
      
        regigstPushTokenHandler =  new KakaoResponseHandler(mActivity) {
             @Override
             protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
        		MyLog.d(TAG,"regigstPushToken Fail Response = (httpStatus:"+httpStatus+")" +
                        ", (kakaoStatus:"+kakaoStatus+")" + result);
             }

             @Override
             protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	 MyLog.d(TAG,"regigstPushToken Succ = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);
                 // Set only on successful registration; the unregister handler sets it back to
                 // false.
                 isPushRegisted = true;
             }
        };
        
        unregigstPushTokenHandler =  new KakaoResponseHandler(mActivity) {
             @Override
             protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	MyLog.d(TAG,"unregigstPushToken Fail Response = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);               
             }

             @Override
             protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            	 MyLog.d(TAG,"unregigstPushToken Succ = (httpStatus:"+httpStatus+")" +
                         ", (kakaoStatus:"+kakaoStatus+")" + result);
                 
                 isPushRegisted = false;
             }
        };
        
    }

    
	/**
	 * Starts false and is changed only by the push-token handlers.
	 */
	private boolean isPushRegisted;
    public boolean parserIntent(Intent intent) {
    	boolean bPushIntent = false;
    	
    	String inDat = intent.getDataString();
    	MyLog.d(TAG, "------ parserIntent -------- \n inDat: "+inDat);
    	if(inDat!=null) {
    		
    		int iFlag = intent.getFlags();
    		// Skip intents re-delivered when the activity is launched from history
    		if((iFlag&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
    			MyLog.d(TAG, "------ Intent Ignored!!--------");
    			return false;
    		}
    		
    		// The match includes the question mark, so a bare redirect with no query is not
    		// parsed.
    		if(inDat.startsWith(Kakao_Client_Redirect + "?")) {
    			// Skips past the redirect and its question mark, leaving only the query pairs.
    			String keyStr = inDat.substring(Kakao_Client_Redirect.length() + 1);
    			if(keyStr!=null && keyStr.length()>=1) {
    	    		String[] sArray = keyStr.split("&");
    	        	for(int i=0;i<sArray.length;i++) {
    	        		MyLog.d(TAG,"sArray["+i+"]="+sArray[i]);
    	        		String[] kArray = sArray[i].split("=");
    	        		// Segments without exactly one equals sign are dropped.
    	        		if(kArray.length==2) {
    	        			if(kArray[0].compareTo(INTENT_KEY_SENDER)==0) {
    	        				try {
    	        					// A value that is not a number is logged and leaves the
    	        					// previous sender in place; the reason below behaves the same
    	        					// way.
    	        					mIntentSender = Long.parseLong(kArray[1]);
    	        				} catch (NumberFormatException e) {
    	        					MyLog.d(TAG, "Invalid sender value: " + kArray[1]);
    	        				}
    	        			}
    	        			else if(kArray[0].compareTo(INTENT_KEY_REASON)==0) {
    	        				try {
    	        					mIntentReason = Integer.parseInt(kArray[1]);
    	        				} catch (NumberFormatException e) {
    	        					MyLog.d(TAG, "Invalid reason value: " + kArray[1]);
    	        				}
    	        			}
    	        			else {
    	        				if(mIntentParams==null) {
    	        					mIntentParams = new HashMap<String, String>();
    	        				}
    	        				mIntentParams.put(kArray[0], kArray[1]);
    	        			}
    	        		}
    	        	}    	        	

    	        	// The reason may be left over from an earlier intent, since this call does not
    	        	// reset it.
    	        	if(mIntentReason>=0) {
    	        		bPushIntent = true;
    	        	}
                }
    		}
    	}
    	
    	return bPushIntent;
    }
    
    public long getIntentSender() {
    	return mIntentSender;
    }
    public int getIntentReason() {
    	return mIntentReason;
    }
    public void setIntentReason(int in_reason) {
    	mIntentReason = in_reason;
    }
    
    /**
     * Returns an empty string for an absent key, so a missing key and a key with an empty value
     * look the same to the caller.
     */
    public String getIntentExtra(String in_key) {
    	if(mIntentParams!=null) {
    		String s = mIntentParams.get(in_key);
    		if(s!=null) return s;
    	}
    	
    	return "";
    }

    /**
     * After this, the next unknown key that parserIntent meets creates a new map.
     */
    public void clearIntentExtra() {
    	if(mIntentParams!=null) {
    		mIntentParams.clear();
    	}
    	mIntentParams = null;
    }
    
    /**
     * Sends the body to the given address with a fixed subject line through GofUtil.
     */
    public void sendCsEmail(String inAddr, String inBody) 
    {
    	String title = "Support Mail";
		GofUtil.SendMail(mActivity, inAddr, title,inBody);
    }

    /**
     * Holds the text of the most recently started story post, so getPostStr can return it later.
     */
    private String postStr;
    /**
     * Starts the SDK's story-post screen through HwalPostStotyActivity with the image and text;
     * the outcome is reported to onStartPostResult.
     */
    public void startPostStoryActivity(final Bitmap bitmap, final String postStr) {
        if(kakao != null){
        	this.postStr = postStr;
        	kakao.startPostStoryActivity(new KakaoResponseHandler(mActivity.getApplicationContext()) {
                @Override
                public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                	String logStr = "httpStatus: "+httpStatus + ", kakaoStatus: "+kakaoStatus + ", result: " + result;
                	MyLog.d(TAG,logStr);
                	onStartPostResult(false, result == null ? null : result.toString());
                }

                @Override
                public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                    onStartPostResult(true,result.toString());
                }
            }, mActivity, HwalPostStotyActivity.class, bitmap, this.postStr);
        }    	
    }
    
    /**
     * Downloads on the caller's thread; if the download fails, nothing is posted and native code
     * gets no callback.
     */
    public void startPostStoryActivity(final String uri, final String postStr) {
    	Bitmap bitmap = getBitmapFromURL(uri);
    	if( bitmap != null) {
    		startPostStoryActivity(bitmap, postStr);
    	}
    }


    /**
     * Expects raw ARGB_8888 pixels, 4 bytes each, so a 100 by 50 image needs 20000 bytes.
     * copyPixelsFromBuffer throws when the buffer holds fewer bytes than the bitmap needs.
     */
    public void startPostStoryActivity(final byte[] image, int w, int h, final String postStr) {
    	MyLog.d(TAG, "kakao story posting. image raw data.image size = " + image.length);
    	Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	ByteBuffer buf = ByteBuffer.wrap(image);
    	bitmap.copyPixelsFromBuffer(buf);
    	if(bitmap != null) {
    		startPostStoryActivity(bitmap, postStr);
    	} else {
    		MyLog.d(TAG, "kakao story posting. bitmap is null.");
    	}
    }

    public void startPostStoryActivity(final String postStr) {
    	// Captures the whole window by drawing the decor view into its drawing cache.
    	View view = mActivity.getWindow().getDecorView();
    	view.setDrawingCacheEnabled(true);
    	// The cache is copied to RGB_565 before it is switched off, because switching it off
    	// discards the cached bitmap.
    	Bitmap screenShot = view.getDrawingCache().copy(Bitmap.Config.RGB_565,false);
    	view.setDrawingCacheEnabled(false);
    	if(screenShot != null) {
    		startPostStoryActivity(screenShot, postStr);
    	}
    }

    public void startPostSroryActivity(String name, String caption, String desc, String img_url, String link) {
    }
    
    //need permission android.permission.INTERNET
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
        	MyLog.d(TAG,"getBitmap exception. url = " + src);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getPostStr() {
    	return postStr;
    }


    public void registerPPI( long inUsn ) {
		// Registers the user with the ad-promotion module, passing the USN, device serial, device
		// token, app id, SSN, language code and store id as strings.
		adPromotionAct adPromotion = adPromotionAct.GetInstance(mActivity, Long.toString(inUsn), FunteroMain.mGofMgr.GetDeviceBridge().getEsnNumber(), FunteroMain.mInstance.getDeviceToken(), FunteroMain.mInstance.getAppId(), Integer.toString(Localizer.getSSN() ), Locale.getDefault().getLanguage(), Integer.toString(Localizer.getStoreID() ));
		// Turns off the promotion module's own logger before registering.
		com.dalritra.adPromotion.MyLog.enable(false);
		adPromotion.RegisterPPI();
    	
    }

    public void registerAppPoint() {
    	FttPromotionPartner.startAppPoint(mActivity);
    }
    
    /**
     * Records a first-time-experience event named KakaoTalkLoginSuccess with ADBrix.
     */
    public void registerAdBrix() {
    	MyLog.d("KakaoTalkLoginSuccess", "KakaoTalkLoginSuccess");
		Log.d("KakaoTalkLoginSuccess", "KakaoTalkLoginSuccess");
		
		ADBrixManager.firstTimeExperience("KakaoTalkLoginSuccess");		
    }
    
    /*
     * BuyType: 1 = gift, 2 = event, 3 = regular purchase
     */
	public void buyIAPStoreAdBrix( int BuyType, String sellingName) {
		// The buy type picks the prefix: with type 2 and "Gem" the event is "Event_Gem". Types
		// other than 1 to 3 record nothing.
		if(BuyType== 1) {
			ADBrixManager.buy("Gift_" + sellingName);
			Log.d("BuyIAPStoreAdBrix", "Gift_" + BuyType + "sellingName : " + sellingName);

		} else if (BuyType == 2) {
			ADBrixManager.buy("Event_" + sellingName);			
			Log.d("BuyIAPStoreAdBrix", "Event_" + BuyType + "sellingName : " + sellingName);
		} else if(BuyType == 3){
			ADBrixManager.buy("Buy_" + sellingName);						
			Log.d("BuyIAPStoreAdBrix", "Buy_" + BuyType + "sellingName : " + sellingName);

		}
	}
	
	public void startPaymentActivity(String itemId, String developer_payload, String user_id)
	{
	}
	
	/**
	 * Starts the partner ad SDK through FttPromotionPartner with this Activity.
	 */
	public void registerCauly() {
		Log.d("MQ_DEBUG", ": ====== initCauly Begin ======");
        FttPromotionPartner.initCauly(mActivity);
        Log.d("MQ_DEBUG", ": ====== initCauly End ======");
	}
	
	/**
	 * Returns the shared static SDK object, which is null if no instance has been constructed yet.
	 */
	public Kakao getKakao() {
		return kakao;
	}

	@Override
	public void sendMessageExt(String inMsg, long inTargetUsn, long inSourceUsn, String inExtra) {
	}

	@Override
	public void sendImageMessage(final String inMsg, final long inTargetUsn, final String inUrl,
			final int inImgW, final int inImgH, final String inTempId) {
	}
}
