/*
 * Drives each GL frame. Under the touch manager's lock, each frame processes pending touch input
 * and reads the pause flag. Unless paused, it passes the touch count and buffer to the native
 * runLoop after leaving the lock. pauseTick and resumeTick set that flag under the same lock.
 * Surface size changes reach GofManager only while the keyguard is not restricting input.
 */
package com.dalritra.gof2d.view;

import android.app.KeyguardManager;
import android.content.Context;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IGofTouch;

import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements FunterSurfaceView.Renderer {
	private GofManager gofManager;
	private IGofTouch gofTouch;
	private boolean skipDrawFrame;
	private KeyguardManager km;

	public MyRenderer(GofManager in_mgr) {
		gofManager = in_mgr;
		gofTouch = gofManager.getTouchManager();
		skipDrawFrame = false;
		this.km = (KeyguardManager)gofManager.GetActivity().getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	public void pauseTick() {
		synchronized (gofTouch.getLock()) {
			skipDrawFrame = true;
			}
	}
	
	public void resumeTick() {
		synchronized (gofTouch.getLock()) {
			skipDrawFrame = false;
			}
	}

	private native void runLoop(int touchCount, byte[] touchBuffer);
	
	@Override
	public void onSurfaceCreated(GL10 gl, FunterSurfaceView.EglConfigInfo config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {		
		if(!km.inKeyguardRestrictedInputMode()) {
			gofManager.AppViewCreated(w, h);			
			}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		int n;
		byte[] ba;
		
		synchronized (gofTouch.getLock()) {
			n = gofTouch.procTouchWithNoLock();
			// A null buffer goes with a count of zero or less, so native code gets no buffer when
			// there are no touches.
			ba = n>0? gofTouch.getTouchOutputBuffer() : null;
			if (skipDrawFrame)					
				return;
		}

		runLoop(n, ba);
	}

	@Override
	public void onExit() {
	}

	@Override
	public void logLastSwapDuration(long nanoTimeBeforeEglSwap, long nanoTimeAfterEglSwap) {
	}

}
