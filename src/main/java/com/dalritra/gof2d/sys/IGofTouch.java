package com.dalritra.gof2d.sys;

import android.view.MotionEvent;

/**
 * Touch queue shared by the UI thread (onTouchEvent) and the GL thread (procTouch*), which
 * synchronize on getLock().
 */
public interface IGofTouch
{
	Object getLock();
	void enableMultiTouch(boolean inEnable);
	boolean isEnabledMultiTouch();
	boolean onTouchEvent(MotionEvent ev);
	int procTouch();
	int procTouchWithNoLock();
	byte[] getTouchOutputBuffer();
	void clearSessions();
}
