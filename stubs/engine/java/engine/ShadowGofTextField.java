// Part of the engine stand-in (see EngineCalls): records the native calls of GofTextField.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.textfield.GofTextField", isInAndroidSdk = false)
public class ShadowGofTextField {
	@Implementation
	protected void TFonChanged(int tf_peer, String str) {
		EngineCalls.record("GofTextField", "TFonChanged", tf_peer, str);
	}

	@Implementation
	protected void TFkeyboardDismissed(int tf_peer, boolean committing, String str) {
		EngineCalls.record("GofTextField", "TFkeyboardDismissed", tf_peer, committing, str);
	}
}
