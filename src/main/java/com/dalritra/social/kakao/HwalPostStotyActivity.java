/*
 * Posts text and an image to the Kakao story service through the shared KakaoManager. onCreate
 * takes the manager from SocialManager, hands its Kakao object to the base activity, prefills the
 * text box from the manager's post string and builds a progress dialog. postStory gathers the
 * media path, the URL info, the content and the public flag, then calls kakao.postStory. The
 * response handler shows the dialog when the request starts and dismisses it when it ends, then
 * reports the outcome through onPostStoryResult. The activity finishes only on success.
 */
package com.dalritra.social.kakao;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.social.base.SocialManager;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;
import com.kakao.api.story.BasePostStoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HwalPostStotyActivity extends BasePostStoryActivity{

	private KakaoManager kMgr = null;
	
	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Precondition: the configured platform must be Kakao, since getCurrentPlatform returns
		// null for Facebook and the result is cast to KakaoManager.
		kMgr = (KakaoManager)SocialManager.getCurrentPlatform();
		kakao = kMgr.getKakao();
		
		// kakao is assigned before the base onCreate runs, and etContent is used only after it
		// returns.
		super.onCreate(savedInstanceState);
		
		etContent.append(kMgr.getPostStr());
		
		ProgressBar bar = new ProgressBar(getApplicationContext());
		bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.setPadding(10, 10, 10, 10);
		// The dialog only wraps the spinner, and setCancelable(false) stops the back key from
		// dismissing it while the request runs.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(bar);
		dialog.setCancelable(false);
	}
	
	@Override
	protected void postStory()
	{
		// get content
		MyLog.d("postStory start===============================================");
		// The bitmap size is appended as query parameters; for example, mediaPath "/img/a.jpg"
		// with a 640x480 bitmap gives "/img/a.jpg?width=640&height=480".
		String mediaAttachmentPath = this.mediaPath + "?width=" + this.bitmap.getWidth() + "&height=" + this.bitmap.getHeight();
		// Two entries are sent, one for "android" and one for "ios", each with an empty
		// executeurl.
		ArrayList<Map<String, String>> urlInfoList = new ArrayList<Map<String,String>>();
		Map<String, String> urlInfo = new HashMap<String, String>();
		urlInfo.put("os", "android");
		urlInfo.put("executeurl", "");
		urlInfoList.add(urlInfo);
		urlInfo = new HashMap<String, String>();
		urlInfo.put("os", "ios");
		urlInfo.put("executeurl", "");
		urlInfoList.add(urlInfo);
		
		String content = etContent.getText().toString();
		// The checkbox state is passed as the post's public permission flag.
		boolean isPermissionPublic = cbPermission.isChecked();
		kakao.postStory(new KakaoResponseHandler(getApplicationContext()) {
			@Override
			public void onStart() {
				super.onStart();
				if(!dialog.isShowing() || dialog.getWindow().isActive())
					dialog.show();
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				if(dialog.isShowing() || dialog.getWindow().isActive())
					dialog.dismiss();
				// The full result JSON goes into both the Kakao logger and MyLog.
				String msg = "httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString();
				Logger.getInstance().e(msg);
				MyLog.d(msg);
				
				// Success reports true with the result JSON and closes the activity.
				kMgr.onPostStoryResult(true,result.toString());
				finish();
			}
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				if(dialog.isShowing() || dialog.getWindow().isActive())
					dialog.dismiss();
				String msg = "httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString();
				Logger.getInstance().e(msg);
				MyLog.d(msg);
				
				// On error the failure is reported with false, but the activity stays open.
				kMgr.onPostStoryResult(false,result.toString());
			}
		}, content, mediaAttachmentPath, isPermissionPublic, urlInfoList);
	}

}
