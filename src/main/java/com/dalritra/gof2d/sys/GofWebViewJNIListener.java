package com.dalritra.gof2d.sys;

import com.dalritra.gof2d.http.IWebViewListener;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.utils.GofUtil;

/**
 * Relays web view events to native code, tagged with callback_key so native code can tell which
 * listener the event belongs to.
 */
class GofWebViewJNIListener implements IWebViewListener
{
	int		callback_key;
	boolean dismissed;
	
	public GofWebViewJNIListener(int callback_key)
	{
		this.callback_key	= callback_key;
		this.dismissed	= false;
	}

	@Override
	public void onPageLoadStart(String url)
	{
		pageLoadStart(callback_key, url);
	}

	@Override
	public void onPageLoadFinish(String url)
	{
		pageLoadFinish(callback_key, url);
	}

	@Override
	public boolean onPageError(String url, int errcode, String emsg)
	{
		MyLog.d("WEBVIEW", "TODO.onPageError : " + url + ", ecode=" + errcode + ", emsg=");
		
		return true;
	}

	@Override
	public boolean onShouldStartLoad(String url)
	{
		// Intent-listed URLs and links that start with mailto:/tel: (in lower or upper case, the
		// forms that SendMail and MakeCall read) are handled here and answer true without asking
		// native code.
		if( GofManager.getInstance().checkWebViewUserIntentList(url) == true ){
			return true;
		} else if( url.startsWith("mailto:") == true || url.startsWith("MAILTO:") == true ){
			GofUtil.SendMail(GofManager.getInstance().GetActivity(), url);
			return true;
		} else if( url.startsWith("tel:") == true || url.startsWith("TEL:") == true ){
			GofUtil.MakeCall(GofManager.getInstance().GetActivity(), url);
			return true;
		}
		
		// Native code answers nonzero to allow the load; true tells the view not to load it.
		return shouldStartLoad(callback_key, url) == 0;
	}

	@Override
	public void onDismiss(String closeArg)
	{
		// Native dismiss runs at most once per listener, even if the view reports dismissal again.
		if (dismissed == false)
		{
			dismissed	= true;
			dismiss(callback_key, closeArg);
		}
	}

	@Override
	public int onJavaScriptCall(String arg0, String arg1)
	{
		return javaScriptCall(callback_key, arg0, arg1);
	}

	private native int javaScriptCall(int callback_key, String arg0, String arg1);
	private native int pageError(int callback_key, String url, int errcode, String msg);
	private native void pageLoadFinish(int callback_key, String url);
	private native void pageLoadStart(int callback_key, String url);
	private native void dismiss(int callback_key, String closeArg);
	private native int shouldStartLoad(int callback_key, String url);
}
