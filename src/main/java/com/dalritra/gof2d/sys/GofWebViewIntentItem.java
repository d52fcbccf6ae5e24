package com.dalritra.gof2d.sys;

import com.dalritra.gof2d.http.IWebViewListener;

/**
 * A URL the app handles itself: a URL starting with intentCmd and containing value goes to the
 * listener instead of the web view.
 */
public class GofWebViewIntentItem
{
	public String			intentCmd;
	public String			value;
	public IWebViewListener	listener;
	
	/**
	 * All three values are stored as given, null included. Nothing is checked here.
	 */
	public GofWebViewIntentItem(String intentCmd, String value, IWebViewListener listener)
	{
		this.intentCmd	= intentCmd;
		this.value		= value;
		this.listener	= listener;
	}
}
