/*
 * Checks the engine text field and the UITextField view under Robolectric. The engine enables
 * GofTextField with a keyboard mode, flags and a length limit. The field then shows an edit dialog
 * on the UI thread and reports each change and the keyboard's dismissal to the engine. open()
 * drives that step, and engine() turns the recorded GofTextField calls into one line each.
 * UITextField is tested on its own for keyboard types, frame placement and the soft keyboard.
 */
package com.dalritra.gof2d.textfield;

import static android.text.InputType.*;
import static com.dalritra.gof2d.sys.ProgressAndDialogTest.idle;
import static com.dalritra.gof2d.sys.ProgressAndDialogTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalritra.gof2d.uiview.CGRect;
import com.dalritra.gof2d.uiview.UITextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class TextFieldTest {
	/** The engine's enable, then the edit dialog's field. */
	private static EditText open(GofTextField tf, int type, int flag, int max) {
		// enable posts the dialog, so idle must run before the latest dialog is this field's.
		tf.enable(type, flag, max);
		idle();
		GofTextField.GofTextFieldDialog d = (GofTextField.GofTextFieldDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.GetEditText();
	}

	private static String engine() {
		StringBuilder sb = new StringBuilder();
		for (EngineCalls.Call c : EngineCalls.all())
			if (c.cls.equals("GofTextField"))
				sb.append(c.toString().substring(c.cls.length() + 1)).append('\n');
		return sb.toString();
	}

	@Test
	public void typedTextReachesEngineDoneCommitsBackDoesNot() {
		start(true);
		GofTextField tf = new GofTextField(42);
		tf.setPlaceholder("Name");
		tf.setPlaceholderColor(Color.RED);
		EditText et = open(tf, 0, 0, 5);
		assertEquals("Name", et.getHint().toString());
		assertEquals(Color.RED, et.getCurrentHintTextColor());
		// Drops what enabling reported, so the log holds only the edits below.
		EngineCalls.clear();
		et.setText("abc");
		// Six characters exceed the limit of 5, and the change is refused whole rather than cut to
		// five. The text stays abc, and the engine is told abc again.
		et.setText("abcdef");
		assertEquals("abc", et.getText().toString());
		// Done commits: the dialog closes, the engine gets a dismissal with true and the text, and
		// the field keeps abc.
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tf.disable();
		assertEquals("abc", tf.getText());

		et = open(tf, 0, 0, 5);
		assertEquals("abc", et.getText().toString());
		// Text set by the engine reaches the open field after idle and is reported as a change,
		// like typed text.
		tf.setText("hi");
		idle();
		assertEquals("hi", et.getText().toString());
		et.setText("xyz");
		// Back before the IME dismisses without committing. The engine gets false with the last
		// committed text, hi, and the typed xyz is dropped.
		et.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		tf.disable();
		assertEquals("hi", tf.getText());
		assertEquals("TFonChanged(42, \"abc\")\nTFonChanged(42, \"abc\")\nTFkeyboardDismissed(42, true, \"abc\")\n"
				+ "TFonChanged(42, \"hi\")\nTFonChanged(42, \"xyz\")\nTFkeyboardDismissed(42, false, \"hi\")\n", engine());
	}

	@Test
	public void keyboardModesAndFlagsGiveInputTypes() {
		start(true);
		GofTextField tf = new GofTextField(1);
		int text = TYPE_CLASS_TEXT, pw = TYPE_TEXT_VARIATION_PASSWORD, vis = TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		int ml = TYPE_TEXT_FLAG_MULTI_LINE;
		// Each row is mode, flags, expected input type. Flag 0x100 adds multi-line and 0x200 adds
		// password. Modes 1 and 2 give a visible password unless 0x200 makes it a plain password,
		// and mode 3 ignores 0x200. Modes 5 and 6 are number and decimal, and 0x200 turns either
		// into a number password.
		int[][] cases = {
			{ 0, 0, text }, { 0, 0x100, text | ml }, { 0, 0x200, text | pw },
			{ 1, 0, text | vis }, { 2, 0x100, text | vis | ml }, { 1, 0x200, text | pw }, { 2, 0x300, text | pw | ml },
			{ 3, 0x200, text | TYPE_TEXT_VARIATION_URI }, { 4, 0, text | TYPE_TEXT_VARIATION_EMAIL_ADDRESS },
			{ 5, 0, TYPE_CLASS_NUMBER }, { 6, 0, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL },
			{ 5, 0x200, TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD },
			{ 6, 0x200, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_VARIATION_PASSWORD },
		};
		for (int[] c : cases) {
			assertEquals(c[0] + "/" + c[1], c[2], open(tf, c[0], c[1], 0).getInputType());
			tf.disable();
		}
	}

	@Test
	public void uiTextFieldKeyboardTypesAndFrame() {
		Context a = RuntimeEnvironment.getApplication();
		RelativeLayout layout = new RelativeLayout(a);
		UITextField field = new UITextField(a);
		assertEquals(TYPE_CLASS_PHONE, field.getInputType());
		field.setKeyBoardType(UITextField.KeyBoardType_NORMAL);
		assertEquals(TYPE_CLASS_TEXT, field.getInputType());
		field.setKeyBoardType(UITextField.KeyBoardType_NUMBER);
		assertEquals(TYPE_CLASS_NUMBER, field.getInputType());
		// An unknown type 7 leaves the number class in place.
		field.setKeyBoardType(7);
		assertEquals(TYPE_CLASS_NUMBER, field.getInputType());
		field.setKeyBoardType(UITextField.KeyBoardType_PHONE_NUM);
		assertEquals(TYPE_CLASS_PHONE, field.getInputType());

		layout.addView(field);
		// The frame is x, y, width, height, set as layout margins and size, so the measured layout
		// places the view at 20,40 with 300x60.
		assertTrue(field.setViewFrame(20, 40, 300, 60));
		layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 800, 600);
		assertEquals("20,40 300x60", field.getLeft() + "," + field.getTop() + " " + field.getWidth() + "x" + field.getHeight());
		CGRect r = new CGRect();
		r.posX = 5;
		r.posY = 6;
		r.width = 70;
		r.height = 80;
		// The CGRect form writes the same four values straight into the layout params.
		field.setViewFrame(r);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals("5,6 70x80", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
	}

	@Test
	public void uiTextFieldShowsAndHidesTheKeyboard() {
		// A plain activity is enough here, because UITextField needs no manager. The input method
		// shadow reports whether the soft keyboard is up.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		UITextField field = new UITextField(a);
		a.setContentView(field);
		ShadowInputMethodManager imm = shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE));
		field.showKeyBoard(true);
		assertTrue(imm.isSoftInputVisible());
		field.showKeyBoard(false);
		assertFalse(imm.isSoftInputVisible());
	}
}
