package com.dalritra.gof2d.http;

/**
 * Receives the events of a web view (GLWebView, GofWebDialog and the views built on them).
 */
public interface IWebViewListener {
	public void onPageLoadStart(String url);

	public void onPageLoadFinish(String url);

	/**
	 * true means the listener handled the url and the web view does not load it.
	 */
	public boolean onShouldStartLoad(String url);

	/**
	 * @param closeArg the argument the page closed the view with, or null
	 */
	public void onDismiss(String closeArg);

	/**
	 * errcode and emsg describe why the load of url failed.
	 */
	public boolean onPageError(String url, int errcode, String emsg);

	/**
	 * A page called an app method through the "android" JavaScript object.
	 */
	public int onJavaScriptCall(String method, String param);
}
