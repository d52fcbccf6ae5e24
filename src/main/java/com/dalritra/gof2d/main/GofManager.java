/*
 * Singleton manager that owns the GL surface view and drives the native framework's lifecycle on
 * top of the shared base services. createInstacne builds the one instance, and CreateGLSurface
 * makes the view. The first AppViewCreated call reports the size to the app main, runs native
 * init, bridge creation, caching and start, then sets mFrameworkReady. suspend only acts on the
 * view and native side when mSuspended is zero and then counts up, while resume acts whenever the
 * count is positive and counts down. stop and releaseInstance tear down the native state and drop
 * the singleton.
 */
package com.dalritra.gof2d.main;

import android.app.Activity;

import com.dalritra.gof2d.sys.GofManagerBase;
import com.dalritra.gof2d.sys.IFunterMain;
import com.dalritra.gof2d.view.FunterSurfaceView;
import com.dalritra.gof2d.view.MyGLSurfaceView;

public class GofManager extends GofManagerBase {
	
	
	static public final boolean USE_GLES20 = true;
	
	static public final boolean DEBUG = false;
	static public final boolean DEBUG_GRP = false;
	static public final boolean DEBUG_TEMP = false;
	static public final boolean AUDIO_DEBUG = false;
	static public final boolean DEVICE_DEBUG = false;
	static public final boolean TOUCH_LOG = false;
	
	
	/**
	 * Null until CreateGLSurface runs; GetGLRenderer checks for that and returns null instead of
	 * dereferencing.
	 */
	private MyGLSurfaceView myGLView = null;
	
	
	private static GofManager gof_instance = null;
	/**
	 * Later calls return the existing instance and ignore their arguments, so the first activity
	 * and main passed in stay bound until releaseInstance.
	 */
	static public GofManager createInstacne(Activity in_atctivity, IFunterMain in_main) {
		if( gof_instance == null ) gof_instance = new GofManager(in_atctivity,in_main);
		return gof_instance;
	}
	
	/**
	 * ReleaseJNI is only called when the framework got ready. Clearing gof_instance lets the next
	 * createInstacne build a fresh manager.
	 */
	static public void releaseInstance() {
		if( gof_instance != null ) {
			if( gof_instance.mFrameworkReady ) {
				ReleaseJNI();
			}
			if( gof_instance.mediaBridge != null ) {
				gof_instance.mediaBridge.destory();
			}
			gof_instance = null;
		}
	}
		
	static public GofManager getInstance() { return gof_instance; }

	
	private GofManager(Activity in_activity, IFunterMain in_main) {
		super(in_activity,in_main);
	}
	
	// Overriding methods
	@Override
	public MyGLSurfaceView CreateGLSurface(boolean in_has_alpha) {
		myGLView = new MyGLSurfaceView(gof_activity.getApplicationContext(), this, in_has_alpha );
		return myGLView;
	}
	
	@Override
	public MyGLSurfaceView GetGLSurface() { return myGLView; }

	@Override
	public FunterSurfaceView.Renderer GetGLRenderer() { return myGLView == null ? null : myGLView.GetRenderer(); } 
	
	@Override
	public native void setAppEnv(String pk_name, String app_ver, String android_id, String device_info, String device_id, int use_gcm );
	
	@Override
	public void AppViewCreated(int w, int h) {
		// The guard makes initialization run once per instance. Later surface size changes
		// reaching this method are neither forwarded to funterMain nor restart the framework.
		if( !mFrameworkReady ) {
			funterMain.onGLSurfaceChanged(w, h);
				
			// Do Init
			readyFramework(w,h);
			mFrameworkReady = true;
		}
	}
		
	protected void readyFramework(int w,int h) {
		 InitJNI();
		 initBridges();
		 CacheJNI();

		 StartFramework(w,h, checkHDSuppress());
		 
		 // onPushMessage only notifies native code once mFrameworkReady is true, so messages
		 // queued before startup are announced here with their count.
		 if( mPushMessage.size() > 0 ) NotifyGCMExist(mPushMessage.size());
	}

	/**
	 * With force false before the framework is ready, only touch sessions are cleared and the
	 * counter is left alone. Example: two normal suspends pause the view once and leave mSuspended
	 * at 2.
	 */
	public void suspend(boolean force ) {
		
		if( mFrameworkReady && !force ){
			// GLES initialized.

			// normal suspend
			if ((mSuspended == 0) && (myGLView != null)) {

				// Asks the view to keep its EGL context across onPause, so the GL state should
				// survive until the matching resume.
				myGLView.setPreserveEGLContextOnPause(true);
				myGLView.onPause();
				myGLView.pauseTick();
				SuspendFramework(mV_SUSPENDRESUME_MODE);
			}
			mSuspended++;
		}
		else if( force ) {
			// force suspend, always in soft mode
			if ((mSuspended == 0) && (myGLView != null)) {

				myGLView.setPreserveEGLContextOnPause(true);
				myGLView.onPause();
				myGLView.pauseTick();
				// A forced suspend always passes soft mode, whatever mV_SUSPENDRESUME_MODE holds.
				SuspendFramework(cV_SUSPENDRESUME_SOFT);
			}
			mSuspended++;
		}
		
		if( mTouchManager != null ) mTouchManager.clearSessions();
	}


	/**
	 * Each call with a positive count resumes the view and native side and decrements. With
	 * mSuspended at 2, the first resume already restarts the view and leaves the count at 1. If
	 * myGLView is null, the count still drops.
	 */
	public void resume(boolean force) {

		if( mFrameworkReady && !force ) {
			
			// normal resume
			if( mSuspended > 0 ) {
				if( myGLView != null ) {
					myGLView.onResume();
					myGLView.resumeTick();
					ResumeFramework(mV_SUSPENDRESUME_MODE,0,0);
				}
				mSuspended--;
			}
		}
		else if( force ) {
			if( mSuspended > 0 ) {
				if( myGLView != null ) {
					myGLView.onResume();
					myGLView.resumeTick();
					ResumeFramework(cV_SUSPENDRESUME_SOFT,0,0);
				}
				mSuspended--;
			}
		
		}
		
		if( mTouchManager != null ) mTouchManager.clearSessions();
		
	}

	public void stop() {
		if(mFrameworkReady) destroyApp();
		// This must run before the flag is cleared, because releaseInstance reads mFrameworkReady
		// to decide whether to call ReleaseJNI.
		GofManager.releaseInstance();
		
		mFrameworkReady = false;
	}

	@Override
	public void  onChangedGcmId() {
		// Token changes that arrive before the framework is ready are not forwarded.
		if(mFrameworkReady) changedDeviceToken();
	}

	
	
	
	// for J
	private native void InitJNI(); 
	private native void CacheJNI();
	private native void StartFramework( int w,int h, boolean supress_hd );
	private native void SuspendFramework(int resumeMode);
	private native void ResumeFramework(int resumeMode, int touch_x, int touch_y );
	private native void changedDeviceToken();
	
	private native void destroyApp();
	static private native void ReleaseJNI();
	
}
