// Part of the engine stand-in (see EngineCalls): records the native calls of GofTouch.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.sys.GofTouch", isInAndroidSdk = false)
public class ShadowGofTouch {
	@Implementation
	protected void hookCB(int sessionId, int evtKind, int x, int y, int befx, int befy) {
		EngineCalls.record("GofTouch", "hookCB", sessionId, evtKind, x, y, befx, befy);
	}
}
