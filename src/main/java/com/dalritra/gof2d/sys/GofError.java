package com.dalritra.gof2d.sys;

/**
 * Keeps the last error reported by the bridges; a new error replaces the previous one.
 */
public class GofError {
	
	static private int		mLastCode	= 0;
	static private String	mLastMsg	= null;
	
	/**
	 * Code and message are written together under the class lock, so they always stay a pair.
	 */
	static public synchronized void SetError(int code, String msg) {
		mLastCode = code;
		mLastMsg  = msg;
	}
}
