// Part of the engine stand-in (see EngineCalls): records the native calls of GofProgressJNICancel.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.sys.GofProgressJNICancel", isInAndroidSdk = false)
public class ShadowGofProgressJNICancel {
	@Implementation
	protected void onProgressCanceled(int lparam) {
		EngineCalls.record("GofProgressJNICancel", "onProgressCanceled", lparam);
	}
}
