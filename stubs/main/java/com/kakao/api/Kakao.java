/*
 * Stand-in for the Kakao SDK's com.kakao.api.Kakao (sign-in and social). No Kakao server is called:
 * each call answers through the KakaoResponseHandler it is given, from this object's own state. Sign-in
 * issues a pair of tokens that is kept here and handed to the KakaoTokenListener; the local user is the
 * one user of this app (its id made from the client id and the package), with no friends. Link messages
 * and stories are kept in sentLinkMessages and postedStories.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.kakao.api.story.BasePostStoryActivity;
import com.kakao.api.util.KakaoTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {

	public enum LogLevel {
		Verbose
	}

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private static final int STATUS_OK = 0;
	private static final int STATUS_NOT_AUTHORIZED = -401;
	private static final int STATUS_FAILED = -500;

	public final List<Map<String, Object>> sentLinkMessages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public final List<JSONObject> postedStories = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final Context context;
	private final String clientId;
	private KakaoTokenListener tokenListener;
	private String accessToken;
	private String refreshToken;
	private Bitmap storyBitmap;
	private String storyMediaPath;

	public Kakao(Context context, String clientId, String clientSecret) {
		this.context = context;
		this.clientId = clientId;
	}

	// Logger writes every message; Verbose is the only level the app sets.
	public void setLogLevel(LogLevel logLevel) {
	}

	public void setTokenListener(KakaoTokenListener tokenListener) {
		this.tokenListener = tokenListener;
	}

	// Restores tokens kept from an earlier sign-in.
	public synchronized void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public synchronized boolean hasTokens() {
		return !KakaoTextUtils.isEmpty(accessToken) && !KakaoTextUtils.isEmpty(refreshToken);
	}

	public void authorize(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		handler.complete(200, STATUS_OK, userResult());
	}

	// No KakaoTalk or web sign-in here: signing in issues new tokens at once.
	public void login(Activity activity, KakaoResponseHandler handler) {
		keepTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		handler.complete(200, STATUS_OK, userResult());
	}

	// login opens no screen, so no sign-in result comes back here.
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
	}

	public void logout(KakaoResponseHandler handler) {
		keepTokens(null, null);
		handler.complete(200, STATUS_OK, status(STATUS_OK, "logged out"));
	}

	public void unregister(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		keepTokens(null, null);
		handler.complete(200, STATUS_OK, status(STATUS_OK, "unregistered"));
	}

	public void localUser(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		JSONObject result = userResult();
		try {
			result.put("nickname", "user" + userId());
			result.put("profile_image_url", "");
			result.put("message_blocked", false);
		} catch (JSONException e) {
		}
		handler.complete(200, STATUS_OK, result);
	}

	public void friends(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		JSONObject result = status(STATUS_OK, "ok");
		try {
			result.put("app_friends_info", new JSONArray());
			result.put("friends_info", new JSONArray());
		} catch (JSONException e) {
		}
		handler.complete(200, STATUS_OK, result);
	}

	public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, HashMap<String, Object> metaInfo) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("receiver_id", receiverId);
		message.put("template_id", templateId);
		message.put("meta_info", metaInfo);
		sentLinkMessages.add(message);
		handler.complete(200, STATUS_OK, status(STATUS_OK, "sent"));
	}

	// Keeps the picture (as a file under the cache folder, whose path is the media path) for the post
	// screen, then opens that screen.
	public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<? extends BasePostStoryActivity> postActivity, Bitmap bitmap, String content) {
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		File file = new File(context.getCacheDir(), "kakao_story_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			handler.error(500, STATUS_FAILED, status(STATUS_FAILED, "image not saved: " + e.getMessage()));
			return;
		}
		synchronized (this) {
			storyBitmap = bitmap;
			storyMediaPath = file.getAbsolutePath();
		}
		activity.startActivity(new Intent(activity, postActivity));
		JSONObject result = status(STATUS_OK, "ok");
		try {
			result.put("media_path", file.getAbsolutePath());
		} catch (JSONException e) {
		}
		handler.complete(200, STATUS_OK, result);
	}

	public synchronized Bitmap getStoryBitmap() {
		return storyBitmap;
	}

	public synchronized String getStoryMediaPath() {
		return storyMediaPath;
	}

	public void postStory(KakaoResponseHandler handler, String content, String mediaPath, boolean isPublic, ArrayList<Map<String, String>> executeUrlInfo) {
		handler.start();
		if (!hasTokens()) {
			notAuthorized(handler);
			return;
		}
		JSONObject story = status(STATUS_OK, "posted");
		try {
			story.put("id", Integer.toString(postedStories.size() + 1));
			story.put("content", content);
			story.put("media_path", mediaPath);
			story.put("permission", isPublic ? "public" : "friends");
			JSONArray urls = new JSONArray();
			for (Map<String, String> urlInfo : executeUrlInfo) {
				urls.put(new JSONObject(urlInfo));
			}
			story.put("execute_url_info", urls);
		} catch (JSONException e) {
		}
		postedStories.add(story);
		handler.complete(200, STATUS_OK, story);
	}

	private void keepTokens(String accessToken, String refreshToken) {
		setTokens(accessToken, refreshToken);
		if (tokenListener != null) {
			tokenListener.onSetTokens(accessToken, refreshToken);
		}
	}

	private long userId() {
		return ((clientId + ":" + context.getPackageName()).hashCode() & 0x7fffffffL);
	}

	private JSONObject userResult() {
		JSONObject result = status(STATUS_OK, "ok");
		try {
			result.put("user_id", Long.toString(userId()));
		} catch (JSONException e) {
		}
		return result;
	}

	private static JSONObject status(int status, String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			result.put("message", message);
		} catch (JSONException e) {
		}
		return result;
	}

	private static void notAuthorized(KakaoResponseHandler handler) {
		handler.error(401, STATUS_NOT_AUTHORIZED, status(STATUS_NOT_AUTHORIZED, "not authorized"));
	}
}
