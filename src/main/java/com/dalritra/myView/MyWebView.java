package com.dalritra.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that the layouts my_monwebview, my_multiwebview and agreement_webview hold.
 * GLMonWebView, GLMultiWebView and GLAgreementWebView find it by id and set it up themselves.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}

	/**
	 * Used when the view is inflated from a layout.
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		// Without this two-argument constructor, the layouts named above could not inflate the
		// view.
		super(context, attrs);
	}
}
