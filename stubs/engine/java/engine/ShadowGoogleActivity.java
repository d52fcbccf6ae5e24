// Part of the engine stand-in (see EngineCalls): records the native calls of GoogleActivity
// (it extends ShadowActivity because GoogleActivity is an Activity).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.dalritra.google.GoogleActivity", isInAndroidSdk = false)
public class ShadowGoogleActivity extends ShadowActivity {
	@Implementation
	protected void gotVerifyInfo(String signed_data, String signature) {
		EngineCalls.record("GoogleActivity", "gotVerifyInfo", signed_data, signature);
	}

	@Implementation
	protected void RetrieveIapUnprocessedTransaction(String transactionId, String transactionData) {
		EngineCalls.record("GoogleActivity", "RetrieveIapUnprocessedTransaction", transactionId, transactionData);
	}
}
