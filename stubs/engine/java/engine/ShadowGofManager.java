// Part of the engine stand-in (see EngineCalls): records the native calls of GofManager
// (a shadow of a subclass extends the shadow of its superclass, as Robolectric needs).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.main.GofManager", isInAndroidSdk = false)
public class ShadowGofManager extends ShadowGofManagerBase {
	@Implementation
	protected void setAppEnv(String pk_name, String app_ver, String android_id, String device_info, String device_id, int use_gcm) {
		EngineCalls.record("GofManager", "setAppEnv", pk_name, app_ver, android_id, device_info, device_id, use_gcm);
	}

	@Implementation
	protected void InitJNI() {
		EngineCalls.record("GofManager", "InitJNI");
	}

	@Implementation
	protected void CacheJNI() {
		EngineCalls.record("GofManager", "CacheJNI");
	}

	@Implementation
	protected void StartFramework(int w, int h, boolean supress_hd) {
		EngineCalls.record("GofManager", "StartFramework", w, h, supress_hd);
	}

	@Implementation
	protected void SuspendFramework(int resumeMode) {
		EngineCalls.record("GofManager", "SuspendFramework", resumeMode);
	}

	@Implementation
	protected void ResumeFramework(int resumeMode, int touch_x, int touch_y) {
		EngineCalls.record("GofManager", "ResumeFramework", resumeMode, touch_x, touch_y);
	}

	@Implementation
	protected void changedDeviceToken() {
		EngineCalls.record("GofManager", "changedDeviceToken");
	}

	@Implementation
	protected void destroyApp() {
		EngineCalls.record("GofManager", "destroyApp");
	}

	@Implementation
	protected static void ReleaseJNI() {
		EngineCalls.record("GofManager", "ReleaseJNI");
	}
}
