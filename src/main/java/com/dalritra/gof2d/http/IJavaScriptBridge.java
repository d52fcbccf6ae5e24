package com.dalritra.gof2d.http;

/**
 * Implemented by the web views; GofJavaScriptBridge hands the calls of a page on to it.
 */
public interface IJavaScriptBridge {
	/**
	 * Called on the web view's JavaScript thread, not on the UI thread.
	 */
	public void jsOnClose(String closeArg);

	public void jsCallAppMethod(String method, String param);
}
