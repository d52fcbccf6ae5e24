/*
 * Stand-in for the Kakao SDK's com.kakao.api.KakaoResponseHandler: the callback every Kakao call answers
 * through. As in the SDK the answer arrives on the main thread of the context it was made with.
 */
package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
	private final Handler handler;

	public KakaoResponseHandler(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void onStart() {
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	void start() {
		onMainThread(new Runnable() {
			public void run() {
				onStart();
			}
		});
	}

	void complete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
		onMainThread(new Runnable() {
			public void run() {
				onComplete(httpStatus, kakaoStatus, result);
			}
		});
	}

	void error(final int httpStatus, final int kakaoStatus, final JSONObject result) {
		onMainThread(new Runnable() {
			public void run() {
				onError(httpStatus, kakaoStatus, result);
			}
		});
	}

	private void onMainThread(Runnable r) {
		if (Looper.myLooper() == handler.getLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
