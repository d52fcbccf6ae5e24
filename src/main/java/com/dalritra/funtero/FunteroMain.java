/*
 * Connects a host Android activity to the game engine manager (GofManager) and its support
 * services. The activity forwards its lifecycle callbacks here. onMainActivityCreated sets up the
 * manager and services, and doSplash either skips ahead or starts the UDW update thread, whose
 * OnUDWFinished callback loads the native game library and marks the splash work done so onResume
 * can build the GL main view. Pause and resume suspend and resume the manager, and activity
 * results are routed to handlers registered per request code. Static fields hold the activity,
 * manager and app info that the static resource helpers read, so the constructor must run before
 * them.
 */
package com.dalritra.funtero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalritra.gcm.GcmManager;
import com.dalritra.gof2d.http.GofWebViewSettings;
import com.dalritra.gof2d.http.IJavaScriptBridge;
import com.dalritra.gof2d.http.IWebViewListener;
import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.GofDefine;
import com.dalritra.gof2d.sys.IActivityResultHandler;
import com.dalritra.gof2d.sys.IBackButtonListener;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofKeyguardChecker;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.localizer.Localizer;
import com.dalritra.module.udw.IUDWListener;
import com.dalritra.module.udw.UDWService;
import com.dalritra.myView.GLAgreementWebView;
import com.dalritra.myView.GLMonWebView;
import com.dalritra.myView.GLMultiWebView;
import com.dalritra.myView.MyImageDialog;
import com.dalritra.promotion.promotionManager;
import com.dalritra.social.base.SocialManager;
import com.dalritra.util.FttImageCacheManager;
import com.dalritra.util.FttIntegratedNoticeUtil;
import com.dalritra.util.FttIntegratedNoticeUtil.IIntegratedNoticeUtilListener;
import com.dalritra.util.FttIntegratedNoticeUtil.NoticeInfo;
import com.dalritra.util.FttPromotionPartner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the main-activity delegate, the manager's callback target, the keyguard listener and
 * the UDW listener. One instance per process is expected, since the constructor overwrites the
 * static mInstance and mMainActivity.
 */
public class FunteroMain implements
		IActivityResultHandler, IFunterMain, GofKeyguardChecker.IListener,
		IUDWListener {

	/** 현재의 FunteroMain 인스턴스 */
	public static FunteroMain mInstance = null;
	
	public LinearLayout rootLayout;

	/**
	 * Set once native code is ready, either by the skip path in doSplash or by a successful UDW
	 * finish; onResume builds the main view only while this is true and the view has not started.
	 */
	private boolean mSplashActivityWorkCompleted = false;
	/**
	 * Guards readyMainView so the GL content view is created at most once per instance.
	 */
	private boolean mMainViewStarted = false;
	/**
	 * Makes readyNative load the game library once, because both doSplash and OnUDWFinished can
	 * call it.
	 */
	private boolean mNativeLoaded = false;

	// 다른 액티비티 실행으로 일시중단된 경우 true
	private boolean mPausedByOtherActivity = false;
	/**
	 * True after a pause that was not caused by starting another activity; resumeFinally clears
	 * it.
	 */
	private boolean mPaused = false;
	/**
	 * Non-null while waiting for the keyguard unlock broadcast; onPauseAfter then only unregisters
	 * it instead of suspending the manager again.
	 */
	private BroadcastReceiver mKeyguardUnlockReceiver = null;

	private boolean mNeedUdcCheckWhenResume = false;

	/** 메인 액티비티 */
	private static Activity mMainActivity = null;

	/** GofManager 인스턴스 */
	public static GofManager mGofMgr = null;

	public static LinearLayout mBackgroundLinlay;
	public static LinearLayout mRightBackgroundLinlay;
	public static LinearLayout mLeftBackgroundLinlay;

	private boolean mGotUdcResult = false;

	private boolean mGotGlviewResumed = false;

	private int dSYSTEM_ALERT_TYPE_OKCANCEL = 2;

	/**
	 * Filled by initVarFromResources; getResId, getResStringArray and the two-argument
	 * getResString look identifiers up under this package, so until it is set they search an empty
	 * package name.
	 */
	public static String mAppPackageName = "";
	public static String mAppStoreVersion = "";
	/**
	 * Holds the version handed in through setAppVersion; it is not derived from the package.
	 */
	public static int mAppVersion = 0;

	/**
	 * Static, so it counts main-activity creations across instances in the process; any count
	 * above one makes onMainActivityCreated, onStart and onResume finish the activity, and
	 * restartApp resets it to zero before recreating.
	 */
	private static int onCreateCalledHowManyTimes = 0;

	/*
	 * 기타 인터페이스 관련 위임....
	 */
	private IBackButtonListener backListener;

	/**
	 * Stores the activity that every static helper reads and loads the two promotion and script
	 * libraries at construction, before readyNative later loads the game library.
	 */
	public FunteroMain(Activity activity) {
		mInstance = this;
		mMainActivity = activity;

		/** 프로모션 관련 라이브러리를 먼저 로드한다. */
		System.loadLibrary("adPromotion");
		System.loadLibrary("lua");

	}

	public static Activity getMainActivity() {
		return mMainActivity;
	}

	/**
	 * Reads the package name first because the version lookup, and every later resource lookup by
	 * name, depends on it.
	 */
	private void initVarFromResources() {
		mAppPackageName = mMainActivity.getPackageName();

		// 앱스토어 등록버전을 얻습니다.
		PackageManager packageManager = mMainActivity.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(mAppPackageName, 0);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		mAppStoreVersion = packInfo.versionName;

		// 앱스토어ID를 조회합니다.
		Localizer.getStoreID();
	}

	/**
	 * '메인'에 해당하는 액티비티의 생성시 호출
	 */
	public boolean onMainActivityCreated() {
		// Returns false when a repeat creation is detected and the activity is finished, and true
		// once the manager, the mail handler, the promotion report, push and social setup are
		// done.
		boolean ret = false;

		// On the second and later calls (count 2, 3, ...) the activity is finished before any
		// setup, so a second manager is never created over the first.
		onCreateCalledHowManyTimes++;
		if (onCreateCalledHowManyTimes > 1) {
			Log.d("----> FunteroMain",
					"onMainActivityCreated(" + onCreateCalledHowManyTimes + ")");
			mMainActivity.finish();
			return ret;
		}

		// Must run before the manager is created and before any resource lookup, because those
		// read mAppPackageName.
		initVarFromResources();

		/** GofManager 생성하고 각종 콜백 설정 */
		mGofMgr = GofManager.createInstacne(mMainActivity, this);
		// The suspend/resume mode is chosen on the manager before any pause can reach it.
		GofManager.mV_SUSPENDRESUME_MODE = GofManager.cV_SUSPENDRESUME_HARD;

		/** 이메일주소 정의... 설정파일에서 CS용 이메일 주소를 얻는다.... */
		mGofMgr.addWebViewUserIntent("mailto:", Localizer.getCSMailAddress(),
				new IWebViewListener() {
					@Override
					public void onPageLoadStart(String url) {
					}

					@Override
					public void onPageLoadFinish(String url) {
					}

					@Override
					public boolean onShouldStartLoad(String url) {
						// Handles mailto: URLs. It builds a support mail whose subject is the app
						// label plus a fixed suffix and whose body lists the game version, device
						// model and maker, OS release, carrier and line number. The mail goes to
						// GofUtil.SendMail and the method returns true; if the package lookup
						// fails it returns false without sending.
						boolean retVal = false;
						Activity activity = GofManager.getInstance()
								.GetActivity();

						/** 현재 어플케이션 정보 얻기 */
						PackageManager pkm = activity.getPackageManager();
						PackageInfo packageInfo = null;
						ApplicationInfo applicationInfo = null;
						try {
							packageInfo = activity.getPackageManager()
									.getPackageInfo(activity.getPackageName(), 0);
							applicationInfo = activity.getPackageManager()
									.getApplicationInfo(
											packageInfo.packageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							return retVal;
						}

						/** 통신사와 전화번호 정보를 얻기 */
						TelephonyManager tm = (TelephonyManager) activity
								.getSystemService(Context.TELEPHONY_SERVICE);
						// Carrier and phone number default to empty strings; any exception from
						// the telephony calls leaves the empty value in the mail body.
						String s_carrier = "";
						try {
							s_carrier = tm.getNetworkOperatorName();
						} catch (Exception e) {

						}
						String s_phone_no = "";
						try {
							s_phone_no = tm.getLine1Number();
						} catch (Exception e) {

						}

						String subject = pkm.getApplicationLabel(
								applicationInfo).toString()
								+ " 게임 문의";
						String body = "게임버전: " + packageInfo.versionName
								+ "\n" + "단말기 기종: " + Build.MODEL + "("
								+ Build.MANUFACTURER + ")\n" + "플랫폼: Android" + "\n"
								+ "OS 버전: " + Build.VERSION.RELEASE + "\n"
								+ "통신사 정보: " + s_carrier + "\n" + "전화번호: "
								+ s_phone_no + "\n\n";

						GofUtil.SendMail(activity, url, subject, body);
						retVal = true;
						return retVal;
					}

					@Override
					public void onDismiss(String url) {
					}

					@Override
					public boolean onPageError(String url, int errorCode,
							String description) {
						return false;
					}

					@Override
					public int onJavaScriptCall(String funcName, String message) {
						return 0;
					}
				});

		/** 프로모션 시작 신호를 보낸다. */
		promotionManager.getInstance().reportForAction(
				promotionManager.Action_AppCreated);

		// GcmManager 초기화
		GcmManager.getInstance().startGCM();

		// Check Social Platform
		SocialManager.getCurrentPlatform();

		String countryCode = Localizer.getCountryCode();
		String langCode = Localizer.getLangCode();
		MyLog.d("Localizer---->country = " + countryCode + ", langCode = "
				+ langCode);

		ret = true;
		return ret;
	}

	/**
	 * Deletes the app cache directory recursively and swallows every exception, so callers never
	 * see a failure.
	 */
	public static void trimCache(Context context) {

		try {

			File dir = context.getCacheDir();

			if (dir != null && dir.isDirectory()) {

				deleteDir(dir);

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Deletes depth first and stops with false at the first child that cannot be removed. A
	 * directory named com.android.renderscript.cache is not descended into and is not counted as a
	 * failure.
	 */
	public static boolean deleteDir(File dir) {

		if (dir != null && dir.isDirectory() && !dir.getName().equals("com.android.renderscript.cache")) {

			String[] children = dir.list();

			for (int i = 0; i < children.length; i++) {

				boolean success = deleteDir(new File(dir, children[i]));

				if (!success) {

					return false;

				}

			}

		}

		// Plain files reach here directly and return the result of delete(). The renderscript
		// cache always reports success, even when its delete fails because it is not empty. Its
		// parent's delete then fails; for example, a cache holding only that folder with files
		// returns false.
		return dir.delete() || dir.getName().equals("com.android.renderscript.cache");

	}

	/** Splash 동작을 위임 */
	public void doSplash() {

		// 업데이트 체크 중지에 대한 값 판단
		String str = getResString("string", "udw_skip_update");
		// Boolean.valueOf is true only for the text "true", in any case; any other resource text
		// takes the normal UDW path.
		boolean isSkip = Boolean.valueOf(str);
		if (isSkip) {
			// Skip path: marks the splash done, loads native code and builds the main view at
			// once, then releases the UDW service without ever starting it.
			mSplashActivityWorkCompleted = true;
			// 네이티브 코드 준비
			readyNative();
			// 메인뷰 화면을 만든다.
			readyMainView();
			// UDW 쓰레드를 종료시킨다.
			UDWService.getInstance().releaseInstance();
		}

		// 일반
		else {
			// HD mode is always passed as false.
			boolean isHD = false;

			// UDW Service JNI
			UDWService udwService = UDWService.getInstance();
			// UDW 디버깅 태그 사용여부
			UDWService.logEnable(false);
			// UDW 이벤트 리스너 설정
			udwService.setUDWListener(this);
			// UDW 초기화 (Context, 테스트 사용여부, HD 여부, SSN, STORE ID, 지원 언어 목록)
			udwService.initialize(mMainActivity,
					Boolean.valueOf(getResString("string", "udw_use_test")),
					isHD, Integer.valueOf(getResString("string", "ssn")),
					getResString("string", "store_id"),
					getResStringArray("array", "service_language"));

			// UDW 업데이트 패스 여부
			MyLog.d("UdwSkipUpdate: "
					+ Boolean.valueOf(getResString("string", "udw_skip_update")));
			// This branch is reached only when the flag parsed as false, so the service is told
			// not to skip the update; the result later arrives through OnUDWFinished.
			udwService.UdwSkipUpdate(Boolean.valueOf(getResString("string",
					"udw_skip_update")));

			// UDW 쓰레드 시작
			udwService.start();
		}
	}

	/**
	 * Prefers a library file in the files directory, in a subfolder named by the UDW language code
	 * and with a .png name. For example, package p and language code en give
	 * /data/data/p/files/en/libhwal.png. It falls back to the packaged hwal library when that file
	 * is absent or fails to link.
	 */
	public void readyNative() {
		if (!mNativeLoaded) {
			MyLog.d("OS:ABI" + Build.CPU_ABI);
			MyLog.d("OS:ABI2" + Build.CPU_ABI2);
			String abs_lib_path = getLibPath(mMainActivity)
					+ UDWService.getInstance().getLangCode() + "/" + "lib"
					+ "hwal" + ".png";
			File fp = new File(abs_lib_path);
			boolean loaded = false;
			if (fp.exists()) {
				try {
					System.load(abs_lib_path);
					loaded = true;
				} catch (java.lang.UnsatisfiedLinkError e) {
					Log.e("MyLog", "UnsatisfiedLinkError : " + abs_lib_path);
				}
			}
			if (!loaded) {
				System.loadLibrary("hwal");
			}
			// Set after either load path succeeds, so later calls do nothing; if the fallback
			// loadLibrary throws, this line is not reached.
			mNativeLoaded = true;
		}
	}

	/**
	 * Wraps the manager's GL surface, requested with alpha, in a full-screen transparent
	 * FrameLayout, makes that the activity content and keeps the screen on.
	 */
	private void readyMainView() {

		MyLog.d("readyMainView() mMainViewStarted = " + mMainViewStarted);
		if (!mMainViewStarted) {

			// Set before the view is built, so a second call cannot add another surface.
			mMainViewStarted = true;

			boolean hasAlpha = true;

			FrameLayout layout = new FrameLayout(mMainActivity);
			layout.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(mGofMgr.CreateGLSurface(hasAlpha));
			mMainActivity.setContentView(layout);

			mMainActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}

	}

	/** 다큐먼트 패스를 얻는다... */
	public static String getDocumentPath(Activity activity) {
		return activity.getFilesDir().getAbsolutePath();
	}

	/** 라이브러리 경로를 얻는다. */
	public static String getLibPath(Activity activity) {
		// Hard-codes the /data/data layout with a trailing slash, because readyNative appends the
		// language folder directly.
		return "/data/data/" + activity.getPackageName() + "/files/";
	}

	public void onStart() {
		if (onCreateCalledHowManyTimes > 1) {
			mMainActivity.finish();	
		}
	}

	/**
	 * Called before another activity is launched; the next pause and resume pass this to the
	 * manager as an internal interruption, and resumeFinally clears it.
	 */
	public void onOtherActivityWilleBeStarted() {
		mPausedByOtherActivity = true;
	}

	public void onPauseBefore() {
	}

	/**
	 * Ends the promotion session on every pause, whichever branch follows.
	 */
	public void onPauseAfter() {
		promotionManager.getInstance().endSession();

		// A held receiver means the previous resume is still waiting for unlock, so only the
		// receiver is dropped and the manager is not suspended a second time.
		if (mKeyguardUnlockReceiver != null) {
			// 잠금 해제 대기 중이면 리시버만 해제한다.
			mMainActivity.unregisterReceiver(mKeyguardUnlockReceiver);
			mKeyguardUnlockReceiver = null;
		} else {
			// 다른 액티비티 시작으로 인한 중단이 아니면 true
			mPaused = !mPausedByOtherActivity;

			// 일시중단
			if (mGofMgr != null) {
				// Before this, mPaused records whether the pause was external; the manager is then
				// told whether the pause came from another activity.
				mGofMgr.suspend(mPausedByOtherActivity);
			}
		}
	}

	/** 액티비티가 다시 메인으로 돌아올 때 호출됨 */
	public void onResume() {
		// Repeat creations are finished here too, so a duplicate activity never resumes the
		// manager.
		if (onCreateCalledHowManyTimes > 1) {
			mMainActivity.finish();
			return;
		}

		mNeedUdcCheckWhenResume = false;

		if (!mPausedByOtherActivity) {
		}

		if (mNeedUdcCheckWhenResume && mGofMgr != null) {
			// 만약 잠금화면이라면 이쪽에서 사용자 잠금해제까지 기다린다.
			if (!GofKeyguardChecker.InKeyguard(mMainActivity, this)) {
				onResumeReally();
			}
		} else {
			// Resumes the manager at once and reports the other-activity flag before it is
			// cleared.
			resumeFinally();
			MyLog.d("resumeFinally() end================");
			MyLog.d("FunteroMain.onResume() mSplashActivityWorkCompleted = "
					+ mSplashActivityWorkCompleted + ", mMainViewStarted = "
					+ mMainViewStarted);
			// Covers the case where OnUDWFinished marked the splash done but the view was never
			// built, so the first resume afterwards creates it.
			if (mSplashActivityWorkCompleted && !mMainViewStarted)/*
																 * 아직 메인 게임이 실행중이
																 * 아니면
																 */{

				readyMainView();

			}
		}

		// GCM 지원가능상태 체크.
		GcmManager.getInstance().checkPlayServices();

	}

	/**
	 * Receives the receiver that the keyguard checker registered, so onPauseAfter can unregister
	 * it if the app pauses before unlock.
	 */
	@Override
	public void onRegisterUnlockReceiver(BroadcastReceiver receiver) {
		// 잠금 해제 리시버를 보관한다.
		mKeyguardUnlockReceiver = receiver;
	}

	/**
	 * Runs once the keyguard no longer blocks; it clears the stored receiver because nothing is
	 * left to unregister, then finishes the resume.
	 */
	@Override
	public void onResumeReally() {
		mKeyguardUnlockReceiver = null;
		if (!mPausedByOtherActivity) {
		}

		resumeFinally();
	}

	/**
	 * Hands the other-activity flag to the manager and then clears it, so the manager sees it for
	 * exactly one resume.
	 */
	private void resumeFinally() {
		mPaused = false;
		if (mGofMgr != null) {
			mGofMgr.resume(mPausedByOtherActivity);
		}
		mPausedByOtherActivity = false;
	}

	/** 액티비티가 중단된 이후에 호출되는 콜백 */
	public void onStop() {

	}

	/** 액티비티가 재시작될 때 호출되는 콜백 */
	public void onRestart() {
	}

	/** 액티비티가 비로소 파괴가 요청될 때 호출되나 바로 끝나지는 않음... */
	public void onDestroyBefore() {
		/** 프로모션의 on destroy 호출 */
		FttPromotionPartner.onDestroy();

		// Nulling the static manager makes the null checks in the pause, resume and back handling
		// skip it from now on.
		if (mGofMgr != null) {
			mGofMgr.stop();
			mGofMgr = null;
		}

		FttImageCacheManager.getInstance().ShutDown();
	}

	/**
	 * Kills the process unless restartApp asked for a recreate; a pending restart flag is
	 * consumed, so the next destroy kills the process.
	 */
	public void onDestroyAfter() {
		if (isRestartApp) {
			isRestartApp = false;
		} else {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}

	}

	/** 백 키가 눌러졌을 때 발생되는 콜백 */
	public void onBackPressed() {
		isRestartApp = false;
		// The back listener gets the first chance; the quit dialog appears only when there is no
		// listener or it returns false, and only while the manager exists.
		if (backListener == null || (backListener.processBack() == false)) {
			if (mGofMgr != null) {
				final String quit_title = mMainActivity
						.getString(getResId("string", "quit_title"));
				final String quit_msg = mMainActivity
						.getString(getResId("string", "quit_msg"));
				final String sok = mMainActivity
						.getString(getResId("string", "dlg_ok"));
				final String scancel = mMainActivity
						.getString(getResId("string", "dlg_cancel"));

				/** 새로운 종료창을 사용할지 결정 */
				String val = getResString("string",
						"use_quit_dialog_ohtergame");
				// parseBoolean is true only for "true", in any case, so a missing or other value
				// selects the standard dialog.
				boolean isNewQuit = Boolean.parseBoolean(val);

				// 종료창 보여주기
				if (isShowQuitDialog) {
					isShowQuitDialog = false;
				} else {
					isShowQuitDialog = true;
				}
				if (isNewQuit) {
					// The custom image dialog gets width and height 0 and resource names for its
					// layout, buttons and background.
					showCustomQuitDialog(mMainActivity, 0, 0,
							"custom_quit",
							"browse_button", "quit_button",
							"upper_close_button_right",
							"browse_image",
							"com.dalritra.hwal_kakao", "", "");
				} else {
					// Otherwise the manager shows its standard two-button quit dialog with the
					// localized strings.
					GofManager.showQuitDialog(mMainActivity, quit_title, quit_msg,
							sok, scancel);
				}

			}
		}

	}

	boolean isShowQuitDialog = false;

	/**
	 * Builds the image dialog on the UI thread; only an OK result finishes the activity, which
	 * then leads to the destroy callbacks.
	 */
	private void showCustomQuitDialog(final Activity activity, final int width,
			final int height, final String quitLayout,
			final String browseButtonId, final String quitButtonId,
			final String closeButtonId, final String backgroundImageId,
			final String tarGetLinkUrl_gp, final String tarGetLinkUrl_hb,
			final String tarGetLinkUrl_gs) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyImageDialog dlg = new MyImageDialog(activity, width,
						height, quitLayout, browseButtonId, quitButtonId,
						closeButtonId, backgroundImageId, tarGetLinkUrl_gp,
						tarGetLinkUrl_hb, tarGetLinkUrl_gs, true,
						new MyImageDialog.IResultListener() {
							@Override
							public void onDialogResult(int retCode, Object data) {
								if (retCode == MyImageDialog.RESULT_OK) {
									activity.finish();
								}
							}
						});
				dlg.show();
			}
		});
	}

	/**
	 * URL을 비트맵으로 변경해주는 static 함수
	 */
	public static Bitmap getBitmapFromURL(String src) {
		// Fetches the image over HTTP in a blocking call and decodes it. Network I/O on the main
		// thread is refused on newer platforms, so this belongs off the main thread.
		Bitmap result = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url
					.openConnection();
			// Only the read timeout is set, at 5000 ms; an IOException is logged and null is
			// returned, as it also is when BitmapFactory cannot decode the data.
			connection.setReadTimeout(5000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			result = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			MyLog.d("[Funtero] getBitmapFromURL exception. url = " + src);
		} finally {
			// Disconnects in every case, including after an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * The social platform parses the intent first; if it throws a RuntimeException the intent is
	 * dropped.
	 */
	public void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		boolean result = false;
		try {
			result = SocialManager.getCurrentPlatform().parserIntent(intent);

		} catch (RuntimeException e) {
			return;
		}
		// Only intents the social platform did not accept are checked for a push message. A push
		// resets the intent reason to 0. The URL-link command opens its data in a browser and the
		// data command forwards it to the manager; any other command, including the default 0,
		// does nothing.
		if (result == false) {
			boolean isPush = intent.getBooleanExtra(GofDefine.GOF_INTENT_ID_PUSHMSG, false);
			if (isPush) {
				/** 일단 초기화 */
				SocialManager.getCurrentPlatform().setIntentReason(0);

				int gcm_cmd = intent.getIntExtra(GofDefine.GCMFIELD_GOF_CMD, 0);
				if (gcm_cmd == GofDefine.GCM_ACTION_POPUP_WITH_URLLINK) {
					mGofMgr.openUrlWithBrowser(intent.getStringExtra(GofDefine.GCMFIELD_GOF_DATA));
				} else if (gcm_cmd == GofDefine.GCM_ACTION_POPUP_WITH_DATA) {
					mGofMgr.onPushMessage(intent.getStringExtra(GofDefine.GCMFIELD_GOF_DATA));
				}
			}
		}
	}

	/**
	 * Registers the handler under the request code before launching, so onActivityResult can route
	 * the result; reusing a code replaces the earlier handler.
	 */
	public void startActivityForResult(int requestCode,
			IActivityResultHandler handler, Class<?> cls) {

		activityResultHandlers.put(requestCode, handler);

		Intent intent = new Intent(mMainActivity.getApplicationContext(), cls);

		mMainActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(int requestCode,
			IActivityResultHandler handler, Intent intent) {
		activityResultHandlers.put(requestCode, handler);

		mMainActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Handlers stay registered after a result is delivered; only removeActivityResultHandler or a
	 * later put with the same code changes an entry.
	 */
	private HashMap<Integer, IActivityResultHandler> activityResultHandlers = new HashMap<Integer, IActivityResultHandler>();

	/**
	 * Null until the first notice fetch succeeds; after that, createCustomView reuses this map
	 * instead of fetching again.
	 */
	private HashMap<String, ArrayList<NoticeInfo>> mNoticeInfos = null;

	/**
	 * Returns false when no handler is registered for the code, otherwise whatever the handler
	 * returns.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		IActivityResultHandler handler = activityResultHandlers
				.get(requestCode);
		MyLog.d("FunteroMain.onActivityResult() handler = " + handler
				+ "=====================");
		if (handler != null) {
			result = handler.handleActivityResult(requestCode, resultCode, data);
		}

		return result;
	}

	@Override
	public void addActivityResultHandler(int requestCode,
			IActivityResultHandler handler) {
		activityResultHandlers.put(requestCode, handler);
	}

	@Override
	public void removeActivityResultHandler(int requestCode) {
		activityResultHandlers.remove(requestCode);

	}

	/**
	 * As a handler itself, this instance reports every result as unhandled.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/**
	 * Resources.getIdentifier returns 0 when the name is not found; for example, ("string",
	 * "quit_title") resolves to the string resource quit_title in this package.
	 */
	public static int getResId(final String clzname, final String fldname) {
		final Resources res = mMainActivity.getResources();
		int rid = res.getIdentifier(fldname, clzname, mAppPackageName);
		return rid;
	}

	/**
	 * Same lookup followed by getString; a missing name gives id 0, and getString then throws
	 * Resources.NotFoundException.
	 */
	public static String getResString(final String clzname, final String fldname) {
		final Resources res = mMainActivity.getResources();
		int rid = res.getIdentifier(fldname, clzname, mAppPackageName);
		String s = mMainActivity.getString(rid);
		return s;
	}

	/**
	 * Uses the given context's application package, so it works before mMainActivity or
	 * mAppPackageName are set.
	 */
	public static String getResString(Context context, final String clzname,
			final String fldname) {

		Context appContext = context.getApplicationContext();
		final Resources res = appContext.getResources();
		int rid = res.getIdentifier(fldname, clzname,
				appContext.getPackageName());
		String s = appContext.getString(rid);
		return s;
	}

	/**
	 * Resolves an array resource by name with the same package rule as getResId.
	 */
	public static String[] getResStringArray(String clzname, String fldname) {
		int resid = getResId(clzname, fldname);
		String[] sa = mMainActivity.getResources().getStringArray(resid);
		return sa;
	}

	@Override
	public void setBackButtonListener(IBackButtonListener backListener) {
		this.backListener = backListener;
	}

	/**
	 * Collects the app name, bundle id, app id, product id, store version and store id and passes
	 * them to the manager in one call; both ids come from the package name.
	 */
	@Override
	public void requestAppEnv() {
		Log.e("CHECK", "---->Java-requestAppEnv");
		String gameName = getResString(mMainActivity, "string", "app_name");
		String bundleId = getBundleId();
		String appId = getAppId();
		String mediaId = getProductId();
		String appVersion = getStoreVersion();
		int externalKey = Localizer.getStoreID();

		mGofMgr.setAppEnv(gameName, bundleId, appId, mediaId, appVersion,
				externalKey);
	}

	@Override
	public String getBundleId() {
		return mAppPackageName;
	}

	@Override
	public String getAppId() {
		String app_id = mMainActivity.getPackageName();
		return app_id;
	}

	@Override
	public String getProductId() {
		return Localizer.getProductID();
	}

	@Override
	public String getStoreVersion() {
		return mAppStoreVersion;
	}

	@Override
	public void setAppVersion(int version) {
		mAppVersion = version;
	}

	public static int getAppVersion() {
		return mAppVersion;
	}

	@Override
	public void launchPlatformService(long usn, String authkey, String user_id) {
	}

	@Override
	public String getDeviceToken() {
		// Push 등록 ID를 반환한다.
		return GcmManager.getInstance().getRegistrationId(mMainActivity);
	}

	@Override
	public void onGLSurfaceChanged(int width, int height) {
	}

	/**
	 * Resolves the class "<package>.FunterStartupActivity" by reflection and returns null if it
	 * cannot be loaded; startApp then does nothing.
	 */
	public static Class<?> getStartupClass(Context context) {
		String clzname = context.getApplicationInfo().packageName
				+ ".FunterStartupActivity";

		Class<?> startupClass = null;
		try {
			startupClass = Class.forName(clzname);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return startupClass;
	}

	@Override
	public ViewGroup onViewGUISetup(int viewIndex, IJavaScriptBridge bridge) {
		return null;
	}

	@Override
	public void createCustomView(final String viewId,
			final IWebViewListener callback, final int callback_key,
			final String[] uris, final boolean uri_is_encoded, final int view_opt,
			final int view_sx, final int view_sy, final int view_ex,
			final int view_ey, final int bgcolor) {
		// Three paths: explicit URIs with a non-empty first entry open directly; otherwise the
		// event and notice lists are fetched once and cached, or the cached lists are reused.
		// Unencoded URIs are encoded in place in the caller's array.
		if (uris != null && !uris[0].equals("") /* 공지정보 */) {
			MyLog.d("[createCustomView] pos3");

			if (uri_is_encoded == false) {
				for (int i = 0; i < uris.length; i++) {
					uris[i] = GofUtil.urlencode(uris[i]);
				}
			}

			final GofWebViewSettings setting = new GofWebViewSettings(view_opt);
			setting.setArea(view_sx, view_sy, view_ex, view_ey);
			setting.setBgColor(bgcolor);

			final FunteroMain main = this;
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The id my_multiwebview selects the multi-page view loaded at page 0; any
					// other id opens the single view at its launch index for entry 0.
					if ("my_multiwebview".equals(viewId)) {
						GLMultiWebView mwv = GLMultiWebView.createMulitWebView(
								mMainActivity, (ViewGroup) GofManager.getInstance()
								.GetGLSurface().getRootView(),
								callback, main, uris, true);
						mGofMgr.GotWebViewJNI(callback_key, mwv);
						mwv.loadUrl(0, setting);
						return;
					}
					GLMonWebView wv = GLMonWebView.createMonWebView(
							mMainActivity, (ViewGroup) GofManager.getInstance()
							.GetGLSurface().getRootView(),
							callback, main, setting,
							uris, true);
					mGofMgr.GotWebViewJNI(callback_key, wv);
					MyLog.d("createCustomView. launchidx = "
							+ wv.getLaunchidx(0));
					wv.loadUrl(wv.getLaunchidx(0));
				}
			});
		} else if (mNoticeInfos == null) {
			// First request: the result is cached before the view is shown, so later calls skip
			// the fetch.
			MyLog.d("[createCustomView] pos1");
			// 통합공지 데이터가 아직 받아지지 않은 상태일 때
			FttIntegratedNoticeUtil.getInstance()
			.getIntegratedNoticeInfos(
					new IIntegratedNoticeUtilListener() {
						@Override
						public void onIntegratedNoticeFinish(
								HashMap<String, ArrayList<NoticeInfo>> inNoticeInfos) {
							// 통합공지 데이터를 미리 받아 놓는다.
							mNoticeInfos = inNoticeInfos;

							ArrayList<NoticeInfo> urlList = getEncodedUrlFromNoticeList(
									view_opt, uri_is_encoded, inNoticeInfos);

							showWebview(viewId, callback, callback_key,
									urlList, uri_is_encoded, view_opt,
									view_sx, view_sy, view_ex, view_ey,
									bgcolor);
						}

						@Override
						public void onIntegratedNoticeFailed() {
							// On a failed fetch the caller is told the view was dismissed, with a
							// null URL.
							callback.onDismiss(null);
						}
					});
		} else {
			MyLog.d("[createCustomView] pos2");
			// 이전에 받아 놓은 통합공지 데이터를 사용할 때.
			ArrayList<NoticeInfo> urlList = getEncodedUrlFromNoticeList(
					view_opt, uri_is_encoded, mNoticeInfos);

			showWebview(viewId, callback, callback_key, urlList,
					uri_is_encoded, view_opt, view_sx, view_sy, view_ex,
					view_ey, bgcolor);
		}
	}

	/**
	 * Builds the settings on the calling thread, then creates the agreement view on the UI thread
	 * and registers it with the manager under callback_key before loading the URL.
	 */
	@Override
	public void createAgreementWebView(final String viewId,
			final IWebViewListener callback, final int callback_key,
			final String url, final boolean url_is_encoded, final int view_opt,
			final int view_sx, final int view_sy, final int view_ex,
			final int view_ey, int bgcolor) {

		final GofWebViewSettings setting = new GofWebViewSettings(view_opt);
		setting.setArea(view_sx, view_sy, view_ex, view_ey);
		setting.setBgColor(bgcolor);

		final FunteroMain main = this;
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				GLAgreementWebView wv = GLAgreementWebView
						.createAgreementWebView(mMainActivity, (ViewGroup) GofManager
								.getInstance().GetGLSurface().getRootView(),
								callback, main, setting, url);
				mGofMgr.GotWebViewJNI(callback_key, wv);
				wv.loadUrl(url, true);
			}
		});
	}

	/**
	 * Puts the Event entries first and the Notice entries after them; 2 events and 3 notices give
	 * 5 entries, with the events at indices 0 and 1. When not yet encoded, url and link are
	 * encoded in place on the same NoticeInfo objects the map holds.
	 */
	private ArrayList<NoticeInfo> getEncodedUrlFromNoticeList(int view_opt,
			boolean uri_is_encoded,
			HashMap<String, ArrayList<NoticeInfo>> inNoticeInfos) {
		ArrayList<NoticeInfo> urlList = new ArrayList<NoticeInfo>();
		urlList.addAll(inNoticeInfos.get("Event"));
		ArrayList<NoticeInfo> noticeUrlList = inNoticeInfos
				.get("Notice");
		for (NoticeInfo info : noticeUrlList) {
			urlList.add(info);
		}

		if (uri_is_encoded == false) {
			for (int i = 0; i < urlList.size(); i++) {
				urlList.get(i).url = GofUtil.urlencode(urlList
						.get(i).url);
				urlList.get(i).link = GofUtil.urlencode(urlList
						.get(i).link);
			}
		}
		return urlList;
	}

	/**
	 * Shows the notice list in a single web view on the UI thread, registering it with the manager
	 * before loading its first launch entry.
	 */
	private void showWebview(final String viewId,
			final IWebViewListener callback, final int callback_key,
			final ArrayList<NoticeInfo> list, final boolean uri_is_encoded,
			final int view_opt, final int view_sx, final int view_sy,
			final int view_ex, final int view_ey, int bgcolor) {
		final GofWebViewSettings setting = new GofWebViewSettings(view_opt);
		setting.setArea(view_sx, view_sy, view_ex, view_ey);
		setting.setBgColor(bgcolor);

		final FunteroMain main = this;
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				GLMonWebView wv = GLMonWebView.createMonWebView(
						mMainActivity, (ViewGroup) GofManager.getInstance()
						.GetGLSurface().getRootView(),
						callback, main, setting,
						list, true);
				mGofMgr.GotWebViewJNI(callback_key, wv);
				MyLog.d("createCustomView. launchidx = "
						+ wv.getLaunchidx(0));
				wv.loadUrl(wv.getLaunchidx(0));
			}
		});
	}

	/**
	 * Closes the view by its runtime type on the UI thread; an unknown type is only logged.
	 */
	@Override
	public void closeCustomWebObject(final Object wo) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (wo instanceof GLMultiWebView) {
					GLMultiWebView mwv = (GLMultiWebView) wo;
					mwv.Close("");
				} else if (wo instanceof GLMonWebView) {
					GLMonWebView mwv = (GLMonWebView) wo;
					mwv.Close("");
				} else if (wo instanceof GLAgreementWebView) {
					((GLAgreementWebView) wo).Close("");
				} else {
					MyLog.d("GOFWEB", "Unknown costom web objec type");
				}
			}
		});
	}

	@Override
	public void enableDisableBackButton(boolean enable) {
	}

	/**
	 * Set true just before a recreate so onDestroyAfter keeps the process alive; onBackPressed
	 * clears it.
	 */
	public boolean isRestartApp = false;

	/**
	 * Resets the creation counter so the recreated activity passes the repeat-creation check.
	 * Above API 10 it recreates; on older versions it finishes with the flag false, so
	 * onDestroyAfter kills the process.
	 */
	@Override
	public void restartApp() {// 게임재시작
		MyLog.d("FunteroMain restartApp() Call");
		onCreateCalledHowManyTimes = 0;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mMainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The Handler is made on the UI thread, so recreate runs after the current
					// message finishes.
					new Handler().post(new Runnable() {

						@SuppressLint("NewApi")
						@Override
						public void run() {
							isRestartApp = true;
							mMainActivity.recreate();
						}
					});
				}
			});
		} else {
			isRestartApp = false;
			mMainActivity.finish();
		}

	}

	/**
	 * Launches the startup activity on the UI thread, after the current message finishes.
	 */
	public void startApp() {// 게임재시작
		MyLog.d("FunteroMain startApp() Call");
		mMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Class<?> mainClass = getStartupClass(mMainActivity);
						if (mainClass != null) {
							Intent rebootIntent = new Intent(mMainActivity,
									mainClass);
							// Clear-top with new-task brings up the startup activity over the
							// existing stack without a transition animation.
							rebootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| android.content.Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							mMainActivity.startActivity(rebootIntent);

						}
					}
				});
			}
		});
	}

	/**
	 * On success, stores the server address and loads native code, but the main view is built
	 * later by onResume; an error or any other reason finishes the activity. The UDW service is
	 * released in every case.
	 */
	@Override
	public void OnUDWFinished(int finishReason, String finishMsg) {
		if (finishReason == UDWService.UDW_RESULT_ERROR_FINISH) {

			mMainActivity.finish();

		} else if (finishReason == UDWService.UDW_RESULT_OK) {

			Localizer.setServerIP(finishMsg);

			// 네이티브 코드 준비
			readyNative();

			mSplashActivityWorkCompleted = true;

		} else /* 기타 */{

			mMainActivity.finish();

		}
		// UDW 쓰레드를 종료시킨다.
		UDWService.getInstance().releaseInstance();
	}

	/**
	 * <pre>
	 * 
	 * setStoreKitEvent
	 * StoreKit 이벤트를 네이티브로 전달한다.
	 * 
	 * param: eventType - StoreKit에서 전달되는 event type
	 * </pre>
	 */
	public native void setStoreKitEvent(int eventType);

	/**
	 * <pre>
	 * 
	 * setStoreKitEventWithMsg
	 * StoreKit 이벤트를 메시지와 함께 네이티브로 전달한다.
	 * 
	 * param: eventType - StoreKit에서 전달되는 event type
	 * msg - 전달할 Data String
	 * </pre>
	 */
	public native void setStoreKitEventWithMsg(int eventType, String msg);

}
