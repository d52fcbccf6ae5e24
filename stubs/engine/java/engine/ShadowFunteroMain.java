// Part of the engine stand-in (see EngineCalls): records the native calls of FunteroMain.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.funtero.FunteroMain", isInAndroidSdk = false)
public class ShadowFunteroMain {
	@Implementation
	protected void setStoreKitEvent(int eventType) {
		EngineCalls.record("FunteroMain", "setStoreKitEvent", eventType);
	}

	@Implementation
	protected void setStoreKitEventWithMsg(int eventType, String msg) {
		EngineCalls.record("FunteroMain", "setStoreKitEventWithMsg", eventType, msg);
	}
}
