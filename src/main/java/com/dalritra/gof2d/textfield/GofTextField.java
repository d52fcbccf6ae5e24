/*
 * Connects a native text field, identified by an integer peer, to an Android dialog that holds an
 * EditText and a Done button. `setText` and `enable` store state on the calling thread, then post
 * the view work through the GL surface's `post`. `enableImpl` builds the dialog, maps the keyboard
 * type and flags to an input type and installs the listeners. Each edit updates `str_in_tf` and is
 * reported through `TFonChanged`. Closing the dialog copies `str_in_tf` into `str` when
 * committing, hides the keyboard and reports through `TFkeyboardDismissed`. The dialog and
 * EditText are static, so every instance shares one active editor.
 */
package com.dalritra.gof2d.textfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.IBackButtonListener;
import com.dalritra.gof2d.sys.MyLog;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class GofTextField {
	// -------------------- Android soft-input-method --------------------
	private static final int IME_MODE_DECIMAL = 6;
	/**
	 * Keyboard type codes received by enable(); enableImpl switches on these values to pick an
	 * InputType.
	 */
	private static final int IME_MODE_NUM = 5;
	private static final int IME_MODE_eMAIL = 4;
	private static final int IME_MODE_URL = 3;
	private static final int IME_MODE_DEFAULT_NUM = 2;
	private static final int IME_MODE_DEFAULT_ASCII = 1;
	private static final int IME_MODE_DEFAULT = 0;

	private static final int IME_EXTRA_FULLSCREEN_deprecated = 0x00000400;
	/**
	 * Bit flags tested against keyboard_flag in enableImpl; they can be combined, e.g. 0x300 asks
	 * for a multi-line password field.
	 */
	private static final int IME_EXTRA_MULTILINE = 0x00000100;
	private static final int IME_EXTRA_PASSWORD = 0x00000200;

    private static final String TAG = "TEXTFIELD";

    // The dialog and EditText
    private static GofTextFieldDialog gofTextFieldDialog = null;
    /**
     * Static, so a later enable() on any instance replaces the editor of an earlier one; null
     * means no editor is open, and most methods check for that.
     */
    private static GofEditText et = null;

    /**
     * Only changes on setText or on a committing dismiss, so cancelling leaves the last committed
     * value here.
     */
    private StringBuilder str = new StringBuilder();           // The final "committed" STRING of Field.
    /**
     * Tracks each accepted edit; it also serves as the fallback text when an edit exceeds
     * mMaxCharLen.
     */
    private StringBuilder str_in_tf = new StringBuilder();     // (Temp) the STRING in the EditText view.
    private StringBuilder str_hint = new StringBuilder();
    /**
     * Replaces the whole content of a with b, reusing the builder so the fields keep their
     * identity.
     */
    private static  void setString(StringBuilder a, CharSequence b){a.delete(0, a.length());a.append(b);}

    private int peer;

    private Utf8 utf8 = new Utf8();
    /**
     * Counts UTF-8 bytes of the committed text rather than chars, e.g. "aé" is 2 chars but 3
     * bytes.
     */
    public int getBytesCount()
    {
        utf8.encode(str);
        return utf8.getBytes().length;
    }

    private GofManager gm;

    private int mMaxCharLen = 256;
    private int color_hint = Color.GRAY;

    public GofTextField (int tf_peer){
        peer = tf_peer;
        setString(str, "");
        setString(str_in_tf, "");
        gm = GofManager.getInstance();
    }
    
    public String getText()
    {
        return str.toString();
    }
    public void setEditTextInstance(GofEditText et_)
    {
        et = et_;
    }
    
    // Notifies native code that the text in the field changed.
    private native void TFonChanged(int tf_peer, String str);

    // Notifies native code that the keyboard was dismissed (see dismissKeyboardCommitting()).
    private native void TFkeyboardDismissed(int tf_peer, boolean committing, String str);
    
    
    /**
     * Both buffers are set so the next length-limit revert or commit starts from this value; the
     * view update is posted to the surface's thread.
     */
    public void setText(String in){
        setString(str, in);
        setString(str_in_tf, in);
        gm.GetGLSurface().post(new Runnable() { public void run() {setTextImpl();} });
    }
    public void setPlaceholder(String in) {
        setString(str_hint, in);
    }
    public void setPlaceholderColor(int in_color){
        color_hint = in_color;
    }

    // ------------------------------------------------------------------------
    public void enable(final int keyboard_type, final int keyboard_flag, int in_max_len){
        setMaxLen(in_max_len);
    	gm.GetGLSurface().post(new Runnable() { public void run() {enableImpl(keyboard_type, keyboard_flag);} });
    }
    /**
     * Dismissing the dialog goes through dismiss(), which commits the current edit and notifies
     * native code.
     */
    public void disable(){
        if (et != null)
        {
            InputMethodManager imm = (InputMethodManager) GofManager.getInstance().GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
        if(gofTextFieldDialog != null)
        {
            gofTextFieldDialog.dismiss();
        }
    }

    // --------------------------------------------------------------------
    // private implementations.
    private void setTextImpl(){
        if (GofTextField.et != null)
            et.setText(str);
    }

    /**
     * Hides the keyboard for the previous EditText before its reference is dropped, since the
     * window token is only reachable through it.
     */
    private void hideEditorTextAndMakeNull()
    {
        if (et == null)
            return;
        InputMethodManager imm_hide = (InputMethodManager) GofManager.getInstance().GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm_hide.hideSoftInputFromWindow(et.getWindowToken(), 0);

        setEditTextInstance(null);
   }

    /**
     * Builds a fresh dialog each time; the static editor reference is reset first so listeners and
     * hiding act on the new view only.
     */
    private  void enableImpl(final int keyboard_type, final int keyboard_flag){
        final Activity funterMain = gm.GetActivity();

        hideEditorTextAndMakeNull();

        gofTextFieldDialog = new GofTextFieldDialog(funterMain, this);

        
        setEditTextInstance(gofTextFieldDialog.GetEditText());
        // The dialog starts from the committed text, not from any uncommitted edit left in
        // str_in_tf.
        et.setText(str);
        et.setHint(str_hint);
        et.setHintTextColor(color_hint);

        // Holds the password variation when the password flag is set, otherwise 0; it is OR-ed
        // into the text classes below.
        int _flag = 0;
        if ((keyboard_flag & IME_EXTRA_PASSWORD) != 0)
        {
            _flag = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        switch (keyboard_type)
        {
            case IME_MODE_DEFAULT:
                if ((keyboard_flag & IME_EXTRA_MULTILINE) != 0)
                {
                    et.setInputType( _flag | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                else
                {
                    et.setInputType( _flag  | InputType.TYPE_CLASS_TEXT);
                }
            break;
            case IME_MODE_DEFAULT_ASCII:
            case IME_MODE_DEFAULT_NUM:
                // Without a password, the visible-password variation is used to get a plain ASCII keyboard.
                if ((keyboard_flag & IME_EXTRA_MULTILINE) != 0)
                {
                    // Example: keyboard_type 1 with flag 0x100 gives VISIBLE_PASSWORD | CLASS_TEXT
                    // | MULTI_LINE; adding 0x200 swaps in TYPE_TEXT_VARIATION_PASSWORD instead.
                    et.setInputType( ((keyboard_flag & IME_EXTRA_PASSWORD) != 0 ? 0 : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | (_flag  | InputType.TYPE_CLASS_TEXT) | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
                }
                else
                {
                    et.setInputType( ((keyboard_flag & IME_EXTRA_PASSWORD) != 0 ? 0 : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | (_flag  | InputType.TYPE_CLASS_TEXT) );
                }
            break;
            case IME_MODE_NUM:
                // The number class uses TYPE_NUMBER_VARIATION_PASSWORD, since the text password
                // variation does not apply to numbers.
                et.setInputType( ((keyboard_flag & IME_EXTRA_PASSWORD) != 0 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0) | InputType.TYPE_CLASS_NUMBER);
            break;
            case IME_MODE_URL:
                // The URL and e-mail modes ignore the password and multi-line flags.
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            break;
            case IME_MODE_eMAIL:
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            break;
            case IME_MODE_DECIMAL:
                et.setInputType( ((keyboard_flag & IME_EXTRA_PASSWORD) != 0 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0) | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            break;
        }

        // ---------------------------------------------------------------------------------------------------------------------------------------------

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
                // The keyboard's Done action closes the dialog via dismiss(), which commits;
                // returning false leaves the event to default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (gofTextFieldDialog != null){
                        gofTextFieldDialog.dismiss();
                    }
                }
                return false;
            }
        });
        
        
        et.addTextChangedListener(new TextWatcher() {
        	// Guards against re-entry, because et.setText inside this callback fires
        	// afterTextChanged again.
        	private boolean in_afterTextChanged;
            public void afterTextChanged(Editable s) {
                // Nested calls caused by our own setText are ignored, so only the outer call
                // reports to native code.
                if (in_afterTextChanged)
                    return;
                if (et != null)
                {
                    in_afterTextChanged = true;
                    // Revert to the previous text when the limit is exceeded.
                    if (s.length() > mMaxCharLen)
                    {
                        // Example: with mMaxCharLen 10, typing an 11th char restores the previous
                        // 10-char text and moves the caret to its end.
                        et.setText(str_in_tf);
                        et.setSelection(str_in_tf.length());
                    }
                    else
                    {
                        setString(str_in_tf, s);
                    }

                    Pattern p = Pattern.compile("");
                    Matcher m = p.matcher(str_in_tf);
                    boolean isEdit = m.find();
                    if ( isEdit ){
                        str_in_tf.replace(0, str_in_tf.length(), m.replaceAll(""));
                        et.setText(str_in_tf);
                        et.setSelection(str_in_tf.length());
                    }

                    // Native code is told about every accepted or reverted edit, but str is not
                    // touched until a committing dismiss.
                    TFonChanged(peer, str_in_tf.toString());

                    in_afterTextChanged = false;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });



        et.requestFocus();

        InputMethodManager imm = (InputMethodManager) funterMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.isFullscreenMode();

        // The keyboard cannot be requested reliably before the dialog's window exists, so the
        // request waits for onShow.
        gofTextFieldDialog.show();   // The soft keyboard is requested from the dialog's OnShowListener.
    }

    /**
     * Values below 1 fall back to 256, e.g. 0 or -5 give 256 and 40 gives 40.
     */
    public void setMaxLen(int in_len){
        if (in_len < 1)
            mMaxCharLen = 256;
        else
        mMaxCharLen = in_len;
    }
        
    
    
    // ---------------------------------------------------------------------------------------------------------------------------
    // 
    class GofTextFieldDialog extends Dialog{
        /**
         * Dialog hosting the editor; every dismiss path clears the back listener and reports to
         * the owning field before closing.
         */
        private GofEditText mEditText = null;
        private Button     mButton = null;
        private Activity ma = null;
        private GofTextField mGofTextField = null;

        public GofTextFieldDialog(final Activity activity, final GofTextField gofTextField){

        	super(activity);
        	ma = activity;
            mGofTextField = gofTextField;
        	// Not cancelable, so the dialog's own cancel path is unused and closing runs through
        	// the dismiss overrides below.
        	setCancelable(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            InitLayout(activity);



            // On "Done" press:
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });





            final Activity a = activity;
            final GofEditText et = mEditText;
            final GofTextFieldDialog thisDialog = this;


			// The result receiver checks whether the implicit request left the keyboard hidden; if
			// so it asks again with SHOW_FORCED.
			this.setOnShowListener(new OnShowListener() {
				public void onShow(DialogInterface arg0) {

					// Once the dialog is shown, the soft keyboard can be requested.
					InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT,
							new ResultReceiver(new Handler()) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
										MyLog.d("GofTextFieldDialog", "showSoftInput_SHOW_IMPLICIT Fail!!");

										// Fall back to a forced show.
										InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
									}
									else
									{
										MyLog.d("GofTextFieldDialog", "showSoftInput_SHOW_IMPLICIT Success!!");

									}
								}
							}
					);
				}
			});

            if (et != null){
            MyLog.d("GofTextFieldDialog", "funterMain.setBackButtonListener()");
            // A Back release seen by the EditText closes without committing, so native code gets
            // the last committed text.
            et.setBackButtonListener(new IBackButtonListener(){
                public  boolean processBack(){
                    // Dismiss without committing.
                    MyLog.d("GofTextFieldDialog", "processBack()");
                    thisDialog.dismiss(false);
                    return false;
                }
            });
            }
        }

        public GofEditText GetEditText() { return mEditText; }
        public Button GetButton() { return mButton; }

        /**
         * Back handled by the dialog itself calls dismiss(), which commits, unlike the EditText's
         * back listener.
         */
        public void onBackPressed() {
			dismiss();
		}

		/**
		 * Returning false reports these key events as not handled by the dialog.
		 */
		public boolean onKeyDown (int keyCode, KeyEvent event){
			return false;
		}
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
			}
			return false;
		}
		public boolean onKeyLongPress (int keyCode, KeyEvent event){
			return false;
		}
        
        public void dismiss(){
            dismiss(true);
        }
        /**
         * Must notify the field before clearing its editor reference, because
         * dismissKeyboardCommitting does nothing when et is null.
         */
        public void dismiss(boolean isCommitting){
            if (mEditText != null)
                mEditText.setBackButtonListener(null);

            mGofTextField.dismissKeyboardCommitting(isCommitting);
            mGofTextField.setEditTextInstance(null);

            super.dismiss();
        }
        private void InitLayout(Activity a){
            LinearLayout linearLayout = new LinearLayout(a);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT,
            		LinearLayout.LayoutParams.MATCH_PARENT);

            linearLayout.setLayoutParams(linearLayoutParams);       
            
            // Layout : EditText部分.
            LinearLayout.LayoutParams editLinearLayoutParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);        
            // Remaining width is split 1 to 0.37, about 73% to the EditText and 27% to the button.
            editLinearLayoutParams.weight = 1;
            editLinearLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            // new EditText
            mEditText = new GofEditText(a);
            mEditText.setEms(100);

            linearLayout.addView(mEditText, editLinearLayoutParams);

            // Layout : Button部分.
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.weight = .37f;
            mButton = new Button(a);
            mButton.setText("Done");
            linearLayout.addView(mButton, buttonLayoutParams);

           this.setContentView(linearLayout);
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------
    private class GofEditText extends EditText {
        IBackButtonListener mBackButtonListener = null;

        public GofEditText(Activity a) {
            super(a);
        }
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            boolean isNeedDispatch = true;
            // A released BACK key goes to the back-button listener; everything else is dispatched normally.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP){
                // Any key other than a Back release is passed to normal dispatch, and its result
                // decides whether the event is treated as handled.
                isNeedDispatch = super.dispatchKeyEvent(event);
            }else{
                if (mBackButtonListener != null )
                    mBackButtonListener.processBack();
                // After the listener runs, false is returned for the Back release.
                isNeedDispatch = false;
            }

            return isNeedDispatch;
        }
        public void setBackButtonListener(IBackButtonListener listener){
            mBackButtonListener = listener;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // 
    private class Utf8 {
        private CharsetDecoder decoder;
        private CharsetEncoder encoder;
        private byte[] byteArray = null;
        private ByteBuffer byteBuffer = null;
        private CharBuffer charBuffer = null;

        private Utf8() {
            Charset charset = Charset.forName("UTF-8");
            decoder = charset.newDecoder();
            encoder = charset.newEncoder();
        }

        /**
         * Wraps the text without copying, encodes it to a buffer, then copies the remaining bytes
         * into a right-sized array.
         */
        private void encode(CharSequence text) {
            charBuffer = CharBuffer.wrap(text);
            try {
                byteBuffer = encoder.encode(charBuffer);
                byteArray = new byte[byteBuffer.remaining()];
                byteBuffer.get(byteArray);
            } catch (Exception e) {
            }
        }

        private void decode(byte[] text) {
            byteBuffer = ByteBuffer.wrap(text);
            CoderResult result = decoder.decode(byteBuffer, charBuffer, true);
            assert !result.isMalformed() && !result.isUnmappable();
            charBuffer.flip();
            setString(str_in_tf, charBuffer);
            setString(str, charBuffer);
        }

        private byte[] getBytes() {
            // When no array was produced, it falls back to the backing array of the last byte
            // buffer.
            if (byteArray == null && byteBuffer != null) byteArray = byteBuffer.array();
            return byteArray;
        }
    }


    /**
     * When committing, the edit buffer becomes the committed text; either way native code then
     * receives str, e.g. cancelling after typing "ab" over "x" reports "x".
     */
    public void dismissKeyboardCommitting(boolean committing){
        if (et != null)
        {
            // Local copy of the static reference used for the window token.
            GofEditText et_inst = et;
            
            GofManager gm = GofManager.getInstance();
            Activity a = gm.GetActivity();
            if (committing) {
                setString(str, str_in_tf);
            }

            InputMethodManager imm_hide = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm_hide.hideSoftInputFromWindow(et_inst.getWindowToken(), 0);
            TFkeyboardDismissed(peer, committing, str.toString());
        }
    }

       
}
