/*
 * Wraps an Android EditText as a UIView that a UIViewController can hold, with a fixed-position
 * frame, three keyboard types and a soft-keyboard toggle. The constructor starts the field on the
 * phone-number keyboard. It also registers one TextWatcher that passes every text-change event to
 * three protected hooks, so subclasses react to edits by overriding those hooks.
 */
package com.dalritra.gof2d.uiview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class UITextField extends EditText implements UIView{

	public static final int KeyBoardType_NORMAL = 0;
	public static final int KeyBoardType_PHONE_NUM = 1;	
	public static final int KeyBoardType_NUMBER = 2;
	
	protected UIViewController mMother;
	Context mContext;
	
	public UITextField(Context context) {
		super(context);

        mContext = context;		
		setKeyBoardType(KeyBoardType_PHONE_NUM);

		
		// mTextWatcher is a field initializer, so it is already built when the constructor body
		// runs and is not null here.
		addTextChangedListener(mTextWatcher);
	}
	
	TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
          onAfterTextChanged(editable);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          onBeforeTextChanged(s, start, count, after);
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	onTextChanging(s, start, before, count);
        }
      };

	@Override
	public UIViewController getMotehr() {
		
		return mMother;
	}

	@Override
	public void setMother(UIViewController inMother) {
		
		mMother = inMother;		
	}
	
	public void showKeyBoard(boolean inIsShow) {
		
		InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inIsShow) {
			// SHOW_FORCED asks the system to keep the keyboard open until it is hidden explicitly.
			mgr.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		} else {
			// getWindowToken returns null until the view is attached to a window.
			mgr.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	public boolean setViewFrame(CGRect inRect) {
		
		return setViewFrame(inRect.posX, inRect.posY, inRect.width, inRect.height);
	}
	
	/**
	 * The margins place the top-left corner at (inX, inY), which works as a position only when the
	 * parent is a RelativeLayout. The method always returns true.
	 */
	public boolean setViewFrame(int inX, int inY, int inW, int inH) {
		
		RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(inW, inH);
		mParam.setMargins(inX, inY, 0, 0);
		setLayoutParams(mParam);
		return true;
	}

	public void setKeyBoardType(final int inType) {
		
		int tKeyType = 0;
		
		switch (inType) {

			case KeyBoardType_NORMAL :
				tKeyType = InputType.TYPE_CLASS_TEXT;
				
			break;

			case KeyBoardType_PHONE_NUM :
				// TYPE_CLASS_NUMBER (2) OR TYPE_CLASS_PHONE (3) evaluates to 3, the phone class.
				tKeyType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE;
			break;
			
			case KeyBoardType_NUMBER:
				tKeyType = InputType.TYPE_CLASS_NUMBER; 
			break;
				
		}

		// An unknown inType leaves tKeyType at 0, so the current input type is kept.
		if (tKeyType > 0) {		
			setInputType(tKeyType);
		}
	}
		
	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onBeforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	protected void onAfterTextChanged(Editable editable) {
	}

	protected void onTextChanging(CharSequence s, int start, int before, int count) {
	}
}
