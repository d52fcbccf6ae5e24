// Part of the engine stand-in (see EngineCalls): records the native calls of GofHttpListener.
// The two certificate questions get the plain answer false, so certificates stay checked.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalritra.gof2d.http.GofHttpListener", isInAndroidSdk = false)
public class ShadowGofHttpListener {
	@Implementation
	protected void httpDidReceiveResponse(int sender_key, int statusCode, Object response) {
		EngineCalls.record("GofHttpListener", "httpDidReceiveResponse", sender_key, statusCode, response);
	}

	@Implementation
	protected void httpDidReceiveData(int sender_key, int receivedLen) {
		EngineCalls.record("GofHttpListener", "httpDidReceiveData", sender_key, receivedLen);
	}

	@Implementation
	protected void httpDidFinishString(int sender_key, String result) {
		EngineCalls.record("GofHttpListener", "httpDidFinishString", sender_key, result);
	}

	@Implementation
	protected void httpDidFinishArray(int sender_key, byte[] result, int result_len) {
		EngineCalls.record("GofHttpListener", "httpDidFinishArray", sender_key, result, result_len);
	}

	@Implementation
	protected void httpDidFinishError(int sender_key, String message) {
		EngineCalls.record("GofHttpListener", "httpDidFinishError", sender_key, message);
	}

	@Implementation
	protected boolean httpNoNeedToVerifySSLCerts(int sender_key) {
		EngineCalls.record("GofHttpListener", "httpNoNeedToVerifySSLCerts", sender_key);
		return false;
	}

	@Implementation
	protected void httpDidFailWithError(int sender_key, String message) {
		EngineCalls.record("GofHttpListener", "httpDidFailWithError", sender_key, message);
	}

	@Implementation
	protected boolean httpSSLCertFingerprintMatches(int sender_key, byte[] fingerprint) {
		EngineCalls.record("GofHttpListener", "httpSSLCertFingerprintMatches", sender_key, fingerprint);
		return false;
	}
}
