/*
 * Declares the services the native engine side expects from the hosting Android activity. These
 * cover restarting the app, back-button handling, launching platform services, building GUI and
 * web views, reporting app identity values and surface size, and routing activity results by
 * request code. It holds only method declarations, so all behaviour lies in the implementing
 * class.
 */
package com.dalritra.gof2d.sys;

import android.content.Intent;
import android.view.ViewGroup;

import com.dalritra.gof2d.http.IJavaScriptBridge;
import com.dalritra.gof2d.http.IWebViewListener;

public interface IFunterMain
{
	void restartApp();
	void setBackButtonListener(IBackButtonListener bbl);

	void launchPlatformService(long nativeCallback, String requestInfo, String params);
	ViewGroup onViewGUISetup(int view_key, IJavaScriptBridge jsBrige);
	void requestAppEnv();
	String getDeviceToken();
	String getAppId();
	String getBundleId();
	String getProductId();
	
	void onGLSurfaceChanged(int in_width, int in_height);
	void setAppVersion(int appVersion);
	String getStoreVersion();
	
	void closeCustomWebObject(Object webObject);

	void createCustomView(String viewId, IWebViewListener callback, int callback_key, String[] uris, boolean uri_is_encoded, int view_opt, int view_sx, int view_sy, int view_ex, int view_ey, int bgcolor);
	void createAgreementWebView(String viewId, IWebViewListener callback, int callback_key, String url, boolean url_is_encoded, int view_opt, int view_sx, int view_sy, int view_ex, int view_ey, int bgcolor);
	
    /**
     * Handlers are keyed by an int request code, the same code startActivityForResult takes
     * together with its handler.
     */
    void addActivityResultHandler(int requestCode, IActivityResultHandler handler);
    void removeActivityResultHandler(int requestCode);
    void startActivityForResult(int requestCode, IActivityResultHandler handler, Intent data);
    
    void enableDisableBackButton(boolean enable);
}
