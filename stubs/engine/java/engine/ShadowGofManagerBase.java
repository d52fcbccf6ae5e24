// Part of the engine stand-in (see EngineCalls): records the native calls of GofManagerBase.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.sys.GofManagerBase", isInAndroidSdk = false)
public class ShadowGofManagerBase {
	@Implementation
	protected void regTouchHookCB(int cb_func, int cb_arg) {
		EngineCalls.record("GofManagerBase", "regTouchHookCB", cb_func, cb_arg);
	}

	@Implementation
	protected void GotWebViewJNI(int callback_key, Object webobject) {
		EngineCalls.record("GofManagerBase", "GotWebViewJNI", callback_key, webobject);
	}

	@Implementation
	protected void NotifyGCMExist(int remain) {
		EngineCalls.record("GofManagerBase", "NotifyGCMExist", remain);
	}
}
