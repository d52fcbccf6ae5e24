/*
 * Wraps an AlertDialog that reports at most one result to an optional IResultListener: the
 * positive button, or anything else. Each constructor builds the dialog from the given Context, or
 * from GofManager's activity when that is null. show then installs the buttons and a dismiss
 * listener. A button click and a dismissal both end up in onClick, which detaches the dialog so
 * the listener hears only once.
 */
package com.dalritra.gof2d.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalritra.gof2d.main.GofManager;

public class GofDialog implements DialogInterface.OnClickListener {

	
	public final static int RESULT_TYPE_OK = 0;
	public final static int RESULT_TYPE_OK_CANCEL = 1;
	public final static int RESULT_TYPE_CANCEL_OK = 2;
	
	/**
	 * These equal DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE, -2 and -1.
	 */
	public final static int RESULT_CANCEL = -2;
	public final static int RESULT_OK = -1;
	
	public static interface IResultListener {
		
		public void onDialogResult(int inType, Object inParam);
	}

	public final static String TEXT_CANCEL = "No";
	public final static String TEXT_OK = "Yes";
	
	private int mResultType = RESULT_TYPE_OK;
	private IResultListener mListener;
	private AlertDialog mAlert;
	private String mTextOk;
	private String mTextCancel;
	/**
	 * Lets show run only once; a second call does nothing.
	 */
	private boolean mShown = false;
	private Object mArg = null;

	public GofDialog(Context c) {
		init(c, null);
	}

	public GofDialog(Context c, IResultListener l) {
		init(c, l);
	}

	public GofDialog(Context c, String title, String msg, IResultListener l) {
		init(c, l);
		setTitle(title);
		setMessage(msg);
	}
	
	public GofDialog(Context c, String title, String msg, int result_type, String ok_name, String cancel_name, IResultListener l) {
		init(c, l);
		setTitle(title);
		setMessage(msg);
		setResultType(result_type, ok_name, cancel_name);
	}
	
	private AlertDialog buildDialog(Context c) {
		if (c==null){
			c = GofManager.getInstance().GetActivity();
		}
		return new AlertDialog.Builder(c).create();
	}

	private void init(Context c, IResultListener l) {
		mAlert = buildDialog(c);
		mListener = l;
		mTextOk = TEXT_OK;
		mTextCancel = TEXT_CANCEL;
	}
	
	public void setCallbackParam(Object arg) {
		mArg = arg;
	}
	
	
	public void setTitle(String title) {
		
		mAlert.setTitle(title);
	}

	public void setMessage(String msg) {
		
		mAlert.setMessage(msg);
	}

	public void setResultType(int parType) {
		
		mResultType = parType;
	}

	public void setResultType(int parType, String text_ok, String text_cancel) {
		
		mResultType = parType;
		mTextOk = text_ok;
		mTextCancel = text_cancel;
	}

	/**
	 * Button texts and layout are read here, so setResultType must come before show. Both
	 * two-button types install the same buttons and differ only in call order. Any other value
	 * gives a single positive button and a dialog the back key cannot cancel.
	 */
	public void show(){
		if (!mShown) {
			mShown = true;

			switch (mResultType) {
				case RESULT_TYPE_OK_CANCEL:
					mAlert.setButton(DialogInterface.BUTTON_POSITIVE, mTextOk, this);
					mAlert.setButton(DialogInterface.BUTTON_NEGATIVE, mTextCancel, this);
				break;
					
				case RESULT_TYPE_CANCEL_OK:
					mAlert.setButton(DialogInterface.BUTTON_NEGATIVE, mTextCancel, this);
					mAlert.setButton(DialogInterface.BUTTON_POSITIVE, mTextOk, this);				
				break;
					
				default:
					mAlert.setButton(DialogInterface.BUTTON_POSITIVE, mTextOk, this);
					mAlert.setCancelable(false);
				break;
			}
			
			mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// A dismissal without a button, such as the back key, is reported as a cancel.
					onClick(mAlert, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			mAlert.show();
		}
	}

	public void show(int parType, String text_ok, String text_cancel){
		setResultType(parType, text_ok, text_cancel);
		show();
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
	
		if (mAlert != null) {
			// The dismiss listener must go first: the AlertDialog dismisses itself after a button
			// click, and without this step that dismissal would report a second result. With
			// mAlert null, later onClick calls do nothing.
			mAlert.setOnDismissListener(null);
			mAlert = null;
			int result = (whichButton == DialogInterface.BUTTON_POSITIVE) ? RESULT_OK : RESULT_CANCEL;
			if (mListener != null) {
				mListener.onDialogResult(result, mArg);
			}
		}
	}
}
