// Part of the engine stand-in (see EngineCalls): records the native calls of KakaoManager.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.social.kakao.KakaoManager", isInAndroidSdk = false)
public class ShadowKakaoManager {
	@Implementation
	protected void onPostStoryResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onPostStoryResult", success, result);
	}

	@Implementation
	protected String GetUserId() {
		// Records the call and answers null every time, in place of whatever the real method would
		// return.
		EngineCalls.record("KakaoManager", "GetUserId");
		return null;
	}

	@Implementation
	protected void onLoginResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onLoginResult", success, result);
	}

	@Implementation
	protected void onLogoutResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onLogoutResult", success, result);
	}

	@Implementation
	protected void onLocalUserResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onLocalUserResult", success, result);
	}

	@Implementation
	protected void onFriendsResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onFriendsResult", success, result);
	}

	@Implementation
	protected void onRegisterResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onRegisterResult", success, result);
	}

	@Implementation
	protected void onSendImageLinkResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onSendImageLinkResult", success, result);
	}

	@Implementation
	protected void onSendMessageResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onSendMessageResult", success, result);
	}

	@Implementation
	protected void onStartPostResult(boolean success, String result) {
		EngineCalls.record("KakaoManager", "onStartPostResult", success, result);
	}
}
