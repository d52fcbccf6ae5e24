// Part of the engine stand-in (see EngineCalls): records the native calls of FttCaulyHelper.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.util.FttCaulyHelper", isInAndroidSdk = false)
public class ShadowFttCaulyHelper {
	@Implementation
	protected void CallBackCloseOfferwall() {
		EngineCalls.record("FttCaulyHelper", "CallBackCloseOfferwall");
	}
}
