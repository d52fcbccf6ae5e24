// Part of the engine stand-in (see EngineCalls): records the native calls of GofWebViewJNIListener.
// shouldStartLoad answers 1: the engine allows the load (the listener's comment: nonzero allows it).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.sys.GofWebViewJNIListener", isInAndroidSdk = false)
public class ShadowGofWebViewJNIListener {
	@Implementation
	protected int javaScriptCall(int callback_key, String arg0, String arg1) {
		EngineCalls.record("GofWebViewJNIListener", "javaScriptCall", callback_key, arg0, arg1);
		// Answers a fixed 0 for any arguments, in place of whatever the real method returns;
		// pageError below does the same.
		return 0;
	}

	@Implementation
	protected int pageError(int callback_key, String url, int errcode, String msg) {
		EngineCalls.record("GofWebViewJNIListener", "pageError", callback_key, url, errcode, msg);
		return 0;
	}

	@Implementation
	protected void pageLoadFinish(int callback_key, String url) {
		EngineCalls.record("GofWebViewJNIListener", "pageLoadFinish", callback_key, url);
	}

	@Implementation
	protected void pageLoadStart(int callback_key, String url) {
		EngineCalls.record("GofWebViewJNIListener", "pageLoadStart", callback_key, url);
	}

	@Implementation
	protected void dismiss(int callback_key, String closeArg) {
		EngineCalls.record("GofWebViewJNIListener", "dismiss", callback_key, closeArg);
	}

	@Implementation
	protected int shouldStartLoad(int callback_key, String url) {
		EngineCalls.record("GofWebViewJNIListener", "shouldStartLoad", callback_key, url);
		return 1;
	}
}
