// Part of the engine stand-in (see EngineCalls): records the native calls of GofAudioClip
// (its two clip classes inherit it).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.audio.GofAudioClip", isInAndroidSdk = false)
public class ShadowGofAudioClip {
	@Implementation
	protected void playbackEnded(int in_callBackPtr) {
		EngineCalls.record("GofAudioClip", "playbackEnded", in_callBackPtr);
	}
}
