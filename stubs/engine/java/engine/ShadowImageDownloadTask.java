// Part of the engine stand-in (see EngineCalls): records the native calls of ImageDownloadTask
// (it extends ShadowPausedAsyncTask, Robolectric's AsyncTask shadow in its default looper mode).
package engine;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "com.dalritra.util.ImageDownloadTask", isInAndroidSdk = false)
public class ShadowImageDownloadTask extends ShadowPausedAsyncTask<String, Void, Bitmap> {
	@Implementation
	protected void onResultSuccess(int peer, int width, int height, int[] pixBuf) {
		EngineCalls.record("ImageDownloadTask", "onResultSuccess", peer, width, height, pixBuf);
	}

	@Implementation
	protected void onResultFail(int peer, String errorMsg) {
		EngineCalls.record("ImageDownloadTask", "onResultFail", peer, errorMsg);
	}

	@Implementation
	protected void onReslutCancelled(int peer) {
		EngineCalls.record("ImageDownloadTask", "onReslutCancelled", peer);
	}
}
