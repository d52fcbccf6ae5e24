/*
 * Collects device and environment facts for the engine. The phone number and device ID come from
 * the TelephonyManager cached at construction, the model and SDK level from Build, country and
 * language from the current locale, and the connection type as a bit set. Locale and connectivity
 * lookups go through the GofManager singleton's activity, not the constructor's context, so that
 * activity must exist before those calls. It also keeps an app ID string that callers set and read
 * back.
 */
package com.dalritra.gof2d.device;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalritra.gof2d.main.GofManager;

import java.util.Locale;

public class GofDeviceBridge {
 
    public static final int NET_ENV_NONE = 0x00;

    public static final int NET_ENV_READY = 0x01;
    public static final int NET_ENV_AIR = 0x02;
    public static final int NET_ENV_WIFI = 0x04;
    TelephonyManager teleMgr;

    public GofDeviceBridge(Context context) {
        teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(teleMgr == null){
        }
    }
 
	/**
	 * Returns a fixed placeholder string when no SIM is present, when the line number is null, or
	 * when any exception is thrown; otherwise it returns the reported line number, rewritten if it
	 * starts with '+'.
	 */
	public String getPhoneNumber()
    {
    		String temp_str;
    		try{
    			if(teleMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
    				temp_str = "99976004330";
    			}else{
    				temp_str = teleMgr.getLine1Number();
    			    if(temp_str == null){
    			    	temp_str = "01012345678";
	    			}else{
	    	            // The '+' and the next two characters are replaced by a single leading
	    	            // zero, so "+1234567" becomes "034567".
	    	            if(temp_str.charAt(0) == '+'){
	    	            	temp_str = "0"+temp_str.substring(3);
	    	            }
	    			}
    			}
    		}catch(Exception error)
    		{
    			temp_str = "99876004330";
    		}
        return temp_str;
    }
 
    /**
     * Unlike getPhoneNumber, this catches no exception; a null device ID becomes a fixed text
     * marker.
     */
    public String getEsnNumber() {
    	String temp_str;
    	temp_str = teleMgr.getDeviceId();
	    if(temp_str == null){
	    	temp_str = "NotFoundEsnNumber";
		}
        return temp_str;
    }

    public String getModelName()
    {
	    	String data;

	    	data = Build.MODEL;
	    	if(data == null)
	    		data = "Unknown Model";
		
    		return data;
    }
    
    
    public String getOSVersion()
    {
	    	String data;

		data = Build.VERSION.SDK;
		if(data == null)
			data = "0";
        return data;
    }
    
    public String getCountry()
    {
        
        Activity tActivity = GofManager.getInstance().GetActivity();
        // The locale comes from the activity's current resource configuration, and the country
        // code is lowercased, so "US" becomes "us".
        Locale systemLocale = tActivity.getResources().getConfiguration().locale;
        
        String strCountry = systemLocale.getCountry();
        return strCountry.toLowerCase();
    }
    
    public String getLanguage()
    {
        
        Activity tActivity = GofManager.getInstance().GetActivity();
        Locale systemLocale = tActivity.getResources().getConfiguration().locale;
        
        String strLang = systemLocale.getLanguage();
        return strLang.toLowerCase();
    }
    
    /**
     * Builds a bit set from the Wi-Fi and mobile link states; a missing NetworkInfo counts as not
     * connected.
     */
    public int getNetEnv()
    {
        int t_env = NET_ENV_NONE;
        boolean is_air_conn = true;
        boolean is_wifi_conn = true;
        ConnectivityManager cm = (ConnectivityManager)GofManager.getInstance().GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo ni;
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        is_wifi_conn = null != ni && ni.isConnected();
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null == ni || !ni.isConnected())  {
            is_air_conn = false;
        }
        
        // READY is set when either link is up, and only one of WIFI or AIR is added, with Wi-Fi
        // taking precedence: both up gives 0x05, mobile only gives 0x03, and neither leaves 0x00.
        if (is_wifi_conn || is_air_conn)
        {
            t_env |= NET_ENV_READY;
            if (is_wifi_conn) {
                t_env |= NET_ENV_WIFI;
            }
            else {
                t_env |= NET_ENV_AIR;
            }
        }
                
        
        return t_env;
    }
    
    public void setjAppID(String _id)
    {
    	currentAppID = _id;
    }
    
    public String getjAppID()
    {
    	return currentAppID;
    }

    /**
     * Starts empty, so getjAppID returns "" rather than null until setjAppID is called.
     */
    String currentAppID = "";

}
