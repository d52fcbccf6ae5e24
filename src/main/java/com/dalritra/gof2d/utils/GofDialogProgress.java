package com.dalritra.gof2d.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * At most one loading dialog (title, message, spinner) and one indicator (a bare spinner) at a
 * time; showing one again replaces the previous one. Call on the UI thread.
 */
public class GofDialogProgress {
	
	public static interface ICancelListener {
		
		public void onCanceled();
	}
	
	private static ProgressDialog	mLoading	= null;
	private static Dialog			mIndicator	= null;
	
	/**
	 * style is a ProgressDialog style (0 = STYLE_SPINNER). Only a cancelable one reports the
	 * user's cancel to the listener.
	 */
	static public void showLoading(Activity a, String title, String msg, boolean cancelable, int style, final ICancelListener listener) {
		// The earlier dialog is dismissed first, so mLoading only ever refers to the newest one.
		hideLoading();
		
		final ProgressDialog dlg = new ProgressDialog(a);
		dlg.setProgressStyle(style);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setCancelable(cancelable);
		// A touch outside never cancels. Only the back key cancels, and only when the dialog is
		// cancelable.
		dlg.setCanceledOnTouchOutside(false);
		if (cancelable) {
			reportCancel(dlg, listener);
		}
		mLoading = dlg;
		dlg.show();
	}
	
	static public void hideLoading() {
		if (mLoading != null) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * withBackDissolve dims what lies behind the spinner; without it the screen stays as it is.
	 */
	static public void showIndicator(Activity a, boolean withBackDissolve, boolean cancelable, final ICancelListener listener) {
		hideIndicator();
		
		final Dialog dlg = new Dialog(a);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(new ProgressBar(a));
		// The transparent window background leaves only the spinner visible, with no dialog frame.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (!withBackDissolve) {
			// Dialog windows dim what lies behind them by default, and clearing this flag undoes
			// that.
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		dlg.setCancelable(cancelable);
		dlg.setCanceledOnTouchOutside(false);
		if (cancelable) {
			reportCancel(dlg, listener);
		}
		mIndicator = dlg;
		dlg.show();
	}
	
	static public void hideIndicator() {
		if (mIndicator != null) {
			mIndicator.dismiss();
			mIndicator = null;
		}
	}
	
	/** The user's cancel forgets the dialog and tells the listener. */
	private static void reportCancel(final Dialog dlg, final ICancelListener listener) {
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// A dialog that has since been replaced is not the current one, so its late cancel
				// must not clear the newer dialog's field.
				if (mLoading == dlg) {
					mLoading = null;
				}
				if (mIndicator == dlg) {
					mIndicator = null;
				}
				// listener may be null. The cancel then only forgets the dialog.
				if (listener != null) {
					listener.onCanceled();
				}
			}
		});
	}
	
	static public void hideAll() {
		hideLoading();
		hideIndicator();
	}
}
