package com.dalritra.gof2d.sys;

import com.dalritra.gof2d.utils.GofDialogProgress;

/**
 * Tells native code that the user cancelled a progress shown for it, handing lparam back so it
 * knows which one.
 */
class GofProgressJNICancel implements GofDialogProgress.ICancelListener
{
	int		lparam;
	
	public GofProgressJNICancel(int lparam)
	{
		this.lparam	= lparam;
	}

	@Override
	public void onCanceled()
	{
		onProgressCanceled(lparam);
	}

	/**
	 * Implemented in native code. lparam goes back unchanged so native code can match the cancel
	 * to its progress.
	 */
	private native void onProgressCanceled(int lparam);
}
