// Part of the engine stand-in (see EngineCalls): records the native calls of MyRenderer.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.view.MyRenderer", isInAndroidSdk = false)
public class ShadowMyRenderer {
	@Implementation
	protected void runLoop(int touchCount, byte[] touchBuffer) {
		EngineCalls.record("MyRenderer", "runLoop", touchCount, touchBuffer);
	}
}
