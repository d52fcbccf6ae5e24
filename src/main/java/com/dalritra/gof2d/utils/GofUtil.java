/*
 * Static helpers used across the app: URI and JSON parsing that return null on errors, plus URL
 * encoding, decoding and query-string splitting. There is also HMAC-SHA1 setup, layout and
 * resource lookups, and Intents for launcher shortcuts, dialing and e-mail. None of them keeps
 * state, and the private constructor blocks instantiation.
 */
package com.dalritra.gof2d.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GofUtil 
{
	/**
	 * Returns null for a malformed string when assertions are off.
	 */
	static public URI newURI(String str) {
		URI uri = null;
		try {
			uri = new URI(str);
		} catch (URISyntaxException e) {
			assert false : e.getMessage();
		}
		return uri;
	}
	
	/**
	 * Returns null when the field is missing, rather than throwing.
	 */
	static public Object jsonget(JSONObject jso, String f) {
		Object o = null;
		try {
			o = jso.get(f);
		} catch (JSONException e) {
			// ignore
		}
		return o;
	}
	
	/**
	 * Reads only the first JSON value: an object, array, string, number, boolean or
	 * JSONObject.NULL. Trailing text is ignored, and a parse error gives null.
	 */
	static public Object jsonobject (String str)
	{
		JSONTokener tokener = new JSONTokener(str); 
		
		Object obj = null; 
		
		try {
			obj = tokener.nextValue();
		} catch (JSONException e) {
			//ignore
		}
		return obj;
	}

	
	/**
	 * Whether a page is on the host of the URL the app loaded. A page without a host (a local file)
	 * is the app's own only when the app's URL has none either.
	 */
	static public boolean sameHost (String url, String own_url)
	{
		return own_url != null && String.valueOf(Uri.parse(url).getHost()).equalsIgnoreCase(String.valueOf(Uri.parse(own_url).getHost()));
	}
	
	/**
	 * The URL's own structure stays as given; only what a URL cannot carry raw (non-ASCII text such
	 * as Korean, spaces, control characters) is percent-encoded in UTF-8. A null url throws.
	 */
	static public String urlencode (String url)
	{
		StringBuffer encode_url = new StringBuffer();
		try{
			Matcher m = Pattern.compile("[^\\x21-\\x7E]+").matcher(url);
			while(m.find())
			{
				// URLEncoder writes a space as "+", which the replace turns into "%20"; for
				// example "a b" becomes "a%20b".
				m.appendReplacement(encode_url, URLEncoder.encode(m.group(), "UTF-8").replace("+", "%20"));
			}
			m.appendTail(encode_url);
		}
		catch(UnsupportedEncodingException e)
		{
			
		}
		
		return encode_url.toString();
	}	
	/**
	 * Returns null only if UTF-8 is unsupported. A malformed escape such as "%zz" makes URLDecoder
	 * throw IllegalArgumentException, and that reaches the caller.
	 */
	static public String urldecode (String url)
	{
		String decode_url = null;
		try{
			decode_url = URLDecoder.decode(url, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			
		}
		
		return decode_url;
	}
	
	public static HashMap<String, String> ab_parseURLQueryString(String query) {

		if (query == null) {
			query = "";
		}

		HashMap<String, String> dict = new HashMap<String, String>();

		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			
			// A pair must split into exactly two parts, so "a=b=c" and "a=" are skipped, while
			// "=b" stores "b" under an empty key. Keys are kept undecoded, and a repeated key
			// keeps its last value.
			String[] items = pair.split("=");
			if (items.length != 2) {
				continue; // skip it;
			}
			String key = items[0];
			String value = GofUtil.urldecode(items[1]);

			// put the pair into dict;
			if (key != null && value != null) {
				dict.put(key, value);
			}
		}

		return dict;
	}
	
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1"; 

	/**
	 * The key is taken as UTF-8 bytes. Any failure returns null when assertions are off.
	 */
	static public Mac Sha1Mac (String strKey)
	{
		Mac localMac = null;
		try{
			localMac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			localMac.init(new SecretKeySpec(GofStringUtil.utf8bytes(strKey), HMAC_SHA1_ALGORITHM));
		}
		catch(Exception e)
		{
			assert false;
			localMac = null;
		}
		
		return localMac;
	}

	public static void fixEclairFrameLayout(View parentView)
	{
		// Runs only on API level 7; other versions leave the layout untouched.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1){
			if(parentView instanceof FrameLayout)
			{
				FrameLayout fl = (FrameLayout)parentView;
				int childCount = fl.getChildCount();
				
				for(int i = 0; i < childCount; i++)
				{
					View v = fl.getChildAt(i);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
					// Only an exact match counts, so CENTER_HORIZONTAL combined with a vertical
					// gravity is not doubled. A leftMargin of 10 becomes 20.
					if(lp.gravity == Gravity.CENTER_HORIZONTAL)
					{
						lp.leftMargin *= 2;
					}
				}
				fl.requestLayout();
			}
		}
	}

	public static int getResId(Context ctx, String resClass, String name)
	{
		// Returns 0 when no resource of that type and name exists.
		return ctx.getResources().getIdentifier(name, resClass, ctx.getPackageName());
	}

	
	/**
	 * Needs a string resource named app_name and a drawable named iconName. The shortcut
	 * relaunches this same activity class, and the duplicate extra asks the launcher not to add a
	 * second copy.
	 */
	public static void MakeShortcut (Activity activity, String iconName)
	{
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClassName(activity, activity.getClass().getName());
        // Then, set up the container intent broadcast to the launcher
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(getResId(activity, "string", "app_name")));
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity.getBaseContext(), getResId(activity, "drawable", iconName));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT"); 
        activity.sendBroadcast(intent);

	}
	
	public static void MakeCall (Activity activity, String phoneNum) {
		
		// The prefix may appear anywhere in the string, and lowercasing runs afterwards, so "123"
		// becomes "tel:123". ACTION_DIAL opens the dialer with the number filled in rather than
		// placing the call.
		if (!phoneNum.contains("tel:") && !phoneNum.contains("TEL:")) {
			phoneNum = "tel:"+phoneNum;
		}
		phoneNum = phoneNum.toLowerCase();	
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(phoneNum));
		activity.startActivity(intent);
	}
	
	public static void SendMail (Activity activity, String to, String subject, String text) {
		
		// The mailto: prefix is removed wherever it appears, in lower or upper case, and only one
		// recipient is sent.
		to = to.replace("mailto:", "");
		to = to.replace("MAILTO:", "");		
		String [] addresses = new String[1];
		addresses[0] = to;
		
		Intent intent = new Intent(Intent.ACTION_SEND); 
		
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		activity.startActivity(Intent.createChooser(intent, "Send email"));
	}
	
	public static void SendMail (Activity activity, String to) {
		SendMail(activity,to,null,null);
	}
	
	public static int dipToPixel(Context ctx, float dip) {
		
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 5 dip at density 1.5 gives 7.5
		// + 0.5 = 8 pixels.
		return (int) (dip * scale + 0.5f);
	}
	
	private GofUtil ()
	{
		assert false;
	}
}
