package com.dalritra.gof2d.http;

import android.webkit.JavascriptInterface;

/**
 * Added to every web view as "android", so a page calls android.jsOnClose(arg) and
 * android.jsCallAppMethod(method, param). The calls arrive on the web view's JavaScript thread.
 */
public class GofJavaScriptBridge {
	IJavaScriptBridge mBridge;

	public GofJavaScriptBridge(IJavaScriptBridge bridge) {
		mBridge = bridge;
	}

	@JavascriptInterface
	public void jsOnClose(String closeArg) {
		mBridge.jsOnClose(closeArg);
	}

	@JavascriptInterface
	public void jsCallAppMethod(String method, String param) {
		mBridge.jsCallAppMethod(method, param);
	}
}
