/*
 * Wraps the Naver Cafe Glink SDK so game code can open cafe screens and start cafe posts through
 * one shared instance. init reads the cafe id, client id and client secret from string resources,
 * keeps the main activity and initializes Glink. Every other call passes that kept activity to
 * Glink, so init must run before them. Post requests arrive as JSON strings and are parsed into a
 * CafeWriteInfo, whose integer type and menu codes pick the Glink call.
 */
package com.dalritra.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.MyLog;
import com.naver.glink.android.sdk.Glink;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NaverCafeManager {
	public static final String TAG = "NaverCafeManager";
	/**
	 * Created on the first getInstance call and cleared by releaseInstance, so the next
	 * getInstance builds a fresh instance that still needs init.
	 */
	private static NaverCafeManager mainInstance = null;
	/**
	 * Set by init and null until then; each Glink call below receives it as its activity.
	 */
	private Activity mainActivity = null;

	public enum CAFE_MENU_ID {
		HOME(0), NOTICE(1), EVENT(2), BOARD(3), PROFILE(4);
		private int value;

		private CAFE_MENU_ID(int value) {
			this.value = value;
		}
	}

	public enum CAFE_WRITE_TYPE {
		WRITE_DEFAULT(0), WRITE_IMAGE(1), WRITE_VIDEO(2);
		private int value;

		private CAFE_WRITE_TYPE(int value) {
			this.value = value;
		}
	}

	/**
	 * Holds a post request parsed from JSON. A key that is missing or JSON null leaves its field
	 * at the default (null for strings, 0 for ints), so type 0 and menuId 0 are used in that case.
	 */
	private class CafeWriteInfo {
		public String subject;
		public String text;
		public String arg1;
		public int type;
		public int menuId;

		public CafeWriteInfo(String jsonString) {
			parserJsonString(jsonString);
		}

		/**
		 * Returns true only when a non-empty string parses as a JSON object. On a JSONException,
		 * fields set before the failing key keep their values and false is returned; the
		 * constructor ignores this result. Example: {"subject":"Hi","type":1} sets subject and
		 * type 1, leaves text and arg1 null, and leaves menuId at 0.
		 */
		public boolean parserJsonString(String jsonString) {
			boolean isSuccess = false;
			if (!jsonString.isEmpty()) {
				try {
					MyLog.d(TAG, "jsonString: " + jsonString);
					JSONObject json = new JSONObject(jsonString);
					if (!json.isNull("subject"))
						subject = json.getString("subject");
					if (!json.isNull("text"))
						text = json.getString("text");
					if (!json.isNull("arg1"))
						arg1 = json.getString("arg1");
					if (!json.isNull("type"))
						type = json.getInt("type");
					if (!json.isNull("menuId"))
						menuId = json.getInt("menuId");
					isSuccess = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("subject=");
			sb.append(subject);
			sb.append(",");
			sb.append("text=");
			sb.append(text);
			sb.append(",");
			sb.append("arg1=");
			sb.append(arg1);
			sb.append(",");
			sb.append("type=");
			sb.append(type);
			sb.append(",");
			sb.append("menuId=");
			sb.append(menuId);
			return sb.toString();
		}
	}

	/**
	 * Must run before any other instance method. Integer.valueOf throws NumberFormatException when
	 * the navercafe_id resource is not a decimal number.
	 */
	public void init() {
		int cid = Integer.valueOf(FunteroMain.getResString("string",
				"navercafe_id"));
		String clientId = FunteroMain.getResString("string",
				"navercafe_clientid");
		String clientSecret = FunteroMain.getResString("string",
				"navercafe_client_secret");

		mainActivity = FunteroMain.getMainActivity();
		Glink.init(clientId, clientSecret, cid);

	}

	/**
	 * Maps codes 0 to 4 onto the enum in declaration order; any other code, such as 7 or -1, falls
	 * back to HOME.
	 */
	private CAFE_MENU_ID getCafeMenuId(int menuId) {
		CAFE_MENU_ID cafeMenuId = CAFE_MENU_ID.HOME;
		switch (menuId) {
		case 0:
			cafeMenuId = CAFE_MENU_ID.HOME;
			break;
		case 1:
			cafeMenuId = CAFE_MENU_ID.NOTICE;
			break;
		case 2:
			cafeMenuId = CAFE_MENU_ID.EVENT;
			break;
		case 3:
			cafeMenuId = CAFE_MENU_ID.BOARD;
			break;
		case 4:
			cafeMenuId = CAFE_MENU_ID.PROFILE;
			break;
		default:
			break;
		}

		return cafeMenuId;
	}
	
	/**
	 * Maps codes 0 to 2 onto write types; any other code falls back to WRITE_DEFAULT.
	 */
	private CAFE_WRITE_TYPE getCafeWriteType(int type) {
		CAFE_WRITE_TYPE writeType = CAFE_WRITE_TYPE.WRITE_DEFAULT;
		switch (type) {
		case 0:
			writeType = CAFE_WRITE_TYPE.WRITE_DEFAULT;
			break;
		case 1:
			writeType = CAFE_WRITE_TYPE.WRITE_IMAGE;
			break;
		case 2:
			writeType = CAFE_WRITE_TYPE.WRITE_VIDEO;
			break;
		default:
			break;
		}

		return writeType;
	}

	/**
	 * Opens the cafe screen for a menu code, and an unknown code opens the home screen. BOARD is
	 * served by Glink.startMenu.
	 */
	public void gotoCafe(int menuId) {
		CAFE_MENU_ID cafeMenuId = getCafeMenuId(menuId);
		switch (cafeMenuId) {
		case HOME:
			Glink.startHome(mainActivity);
			break;
		case NOTICE:
			Glink.startNotice(mainActivity);
			break;
		case EVENT:
			Glink.startEvent(mainActivity);
			break;
		case BOARD:
			Glink.startMenu(mainActivity);
			break;
		case PROFILE:
			Glink.startProfile(mainActivity);
			break;
		default:
			break;
		}
	}

	public void uploadScreenshot(String jsonString) {
		CafeWriteInfo cafeWriteInfo = new CafeWriteInfo(jsonString);

		final EGL10 egl = (EGL10) EGLContext.getEGL();
		
		Bitmap mBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(mBitmap);
		
		FunteroMain.mGofMgr.GetGLSurface().draw(mCanvas);
		
		String imageUrl = FunteroMain.getDocumentPath(mainActivity) + "/"
				+ cafeWriteInfo.arg1;
		MyLog.d(TAG, imageUrl);
		MyLog.d(TAG, cafeWriteInfo.toString());
		Glink.startImageWrite(mainActivity, cafeWriteInfo.menuId,
				cafeWriteInfo.subject, cafeWriteInfo.text, "file:///"
						+ imageUrl);
	}

	/**
	 * Chooses the Glink write call from type. A type of 0, or any unknown type, gives a text-only
	 * post. Types 1 (image) and 2 (video) pass arg1 unchanged as the media location.
	 */
	public void writeBoard(String jsonString) {
		CafeWriteInfo cafeWriteInfo = new CafeWriteInfo(jsonString);
		CAFE_WRITE_TYPE type = getCafeWriteType(cafeWriteInfo.type);
		switch (type) {
		case WRITE_DEFAULT:
			Glink.startWrite(mainActivity, cafeWriteInfo.menuId,
					cafeWriteInfo.subject, cafeWriteInfo.text);
			break;
		case WRITE_IMAGE:
			Glink.startImageWrite(mainActivity, cafeWriteInfo.menuId,
					cafeWriteInfo.subject, cafeWriteInfo.text,
					cafeWriteInfo.arg1);
			break;
		case WRITE_VIDEO:
			Glink.startVideoWrite(mainActivity, cafeWriteInfo.menuId,
					cafeWriteInfo.subject, cafeWriteInfo.text,
					cafeWriteInfo.arg1);
			break;
		default:
			break;
		}
	}

	public void setGameUserId( String id) {
		Glink.setGameUserId(mainActivity, id, "장수명");
	}
	
	/**
	 * close stops the Glink UI, while back pops one screen from its back stack.
	 */
	public void close(){
		Glink.stop(mainActivity);
	}
	public void back(){
		Glink.popBackStack(mainActivity);
	}
	
	/**
	 * Creates the instance lazily and does not initialize it, so callers still need init.
	 */
	public static NaverCafeManager getInstance() {
		if (mainInstance == null) {
			mainInstance = new NaverCafeManager();
		}

		return mainInstance;
	}

	public static void releaseInstance() {
		mainInstance = null;
	}

}
