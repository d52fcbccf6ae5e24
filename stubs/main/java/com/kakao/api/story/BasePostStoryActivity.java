/*
 * Stand-in for the Kakao SDK's com.kakao.api.story.BasePostStoryActivity: the story post screen. A
 * subclass sets kakao before onCreate; the screen shows the picture that Kakao.startPostStoryActivity
 * kept, an edit text for the post, a checkbox for a public post and a post button that calls
 * postStory().
 */
package com.kakao.api.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class BasePostStoryActivity extends Activity {
	protected Kakao kakao;
	protected EditText etContent;
	protected CheckBox cbPermission;
	protected String mediaPath;
	protected Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmap = kakao.getStoryBitmap();
		mediaPath = kakao.getStoryMediaPath();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		layout.addView(image);
		etContent = new EditText(this);
		layout.addView(etContent);
		cbPermission = new CheckBox(this);
		cbPermission.setText("Public");
		layout.addView(cbPermission);
		Button post = new Button(this);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postStory();
			}
		});
		layout.addView(post);
		setContentView(layout);
	}

	// Posts the text and the picture; the screen closes once the post is done.
	protected void postStory() {
		kakao.postStory(new KakaoResponseHandler(this) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				finish();
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
			}
		}, etContent.getText().toString(), mediaPath, cbPermission.isChecked(), new ArrayList<Map<String, String>>());
	}
}
