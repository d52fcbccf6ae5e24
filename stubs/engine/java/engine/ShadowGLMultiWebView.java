// Part of the engine stand-in (see EngineCalls): records the native calls of GLMultiWebView.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.myView.GLMultiWebView", isInAndroidSdk = false)
public class ShadowGLMultiWebView {
	@Implementation
	protected void setMultiWebViewShown(boolean check) {
		EngineCalls.record("GLMultiWebView", "setMultiWebViewShown", check);
	}
}
