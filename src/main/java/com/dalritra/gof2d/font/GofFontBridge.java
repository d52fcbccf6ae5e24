/*
 * Configures the one Paint used for measuring and rendering text, and owns at most one
 * GofFontCanvas that draws with it. A createFontFace variant must run first, because it creates
 * the Paint that setFontSize and the measuring methods use. setFontSize then caches the ascender
 * and descender from the font metrics. Creating a working canvas drops the previous one, and each
 * canvas reads the ascender when it is created.
 */
package com.dalritra.gof2d.font;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.GofDefine;

import java.io.File;
import java.nio.ByteBuffer;

public class GofFontBridge {

	static final int defualtSize = 14;
	static final int defualtBufferSize = 256;
	
	Activity gof_activity;
	GofFontCanvas mWorkingCanvas = null;
	
	Paint mPaint = null;
	
	int mFontSize;
	int mAscender;
	int mDescender;
	
	/**
	 * Counts how many times a live working canvas has been dropped.
	 */
	int t_idx = 0;
	
	public GofFontBridge(Activity inActivity) 
	{
		gof_activity = inActivity;
		mFontSize = defualtSize;
	}

	private void initPaint(Typeface tf)
	{
		mPaint = new Paint();
		
		mPaint.setTypeface(tf);
	
		mPaint.setTextSize(mFontSize);
		mPaint.setAlpha(255);
		mPaint.setAntiAlias(true);
	}

	public void createFontFace(int _ftsize)
	{
		createFontFace("arial", _ftsize, Typeface.NORMAL);
	}

	public void createFontFace(int _ftsize, int _ftstyle)
	{
		createFontFace("arial", _ftsize, _ftstyle);
	}

	public void createFontFace(String _ftname, int _ftsize, int _ftstyle)
	{
		Typeface tf = Typeface.create(_ftname, _ftstyle);
		initPaint(tf);

		// Runs after initPaint because it writes into the new Paint and recomputes the metrics;
		// initPaint itself used the previous mFontSize.
		setFontSize(_ftsize);
	}
	
	/**
	 * Looks for the font first in the files directory, then in the package, and otherwise uses
	 * "arial".
	 */
	public void createFontFaceWithFile(String _ftname, int _ftsize)
	{
		String _ftpath = String.format("%s/%s", gof_activity.getFilesDir().getAbsolutePath(), _ftname);
		
		// Lookup order: a file in the files directory, then an APK asset or raw resource (target J_FILE_IN_BUNDLE),
		// then a plain "arial" fallback.
		if (new File(_ftpath).exists()) {
			Typeface tf = Typeface.createFromFile(_ftpath);
			initPaint(tf);
		}
		else if (GofDefine.J_FILE_NOT_FOUND != GofManager.getInstance().GetFileBridge().isExistFile( _ftname, GofDefine.J_FILE_IN_BUNDLE )) {
			Typeface tf;
			try {
				tf = Typeface.createFromAsset(gof_activity.getAssets(), _ftname);
			}
			catch (RuntimeException e) {
				// Not an asset: the check also finds a raw resource of the same base name.
				tf = gof_activity.getResources().getFont(GofManager.getInstance().GetFileBridge().getResId(_ftname));
			}
			initPaint(tf);
		}
		else {
			Typeface tf = Typeface.create("arial", Typeface.NORMAL);
			initPaint(tf);
		}

		setFontSize(_ftsize);
		
	}
	
	public void setFontSize( int in_size )
	{
		mFontSize = in_size;
		
		mPaint.setTextSize( mFontSize );
		Paint.FontMetricsInt Mtric = mPaint.getFontMetricsInt();
		// Android reports ascent as a negative distance above the baseline, so it is negated:
		// ascent -11 and descent 3 give ascender 11, descender 3 and a font height of 14.
		mAscender = -Mtric.ascent;
		mDescender = Mtric.descent;
	}
	
	public Paint getPaint()
	{
		return mPaint;
	}
	
	public int getFontSize()
	{
		return mFontSize;
	}
	
	public int getFontHeight()
	{
		return mAscender + mDescender;
	}
	
	public int getFontAsceder()
	{
		return mAscender;
	}
	
	public int getFontDescender()
	{
		return mDescender;
	}
	
	public int getFontWidth()
	{
		return 0;
	}
	
	public int getStringWidth( char[] in_array, int in_len )
	{
		// Widths are truncated toward zero, so 12.7 pixels reports 12.
		return (int)mPaint.measureText(in_array, 0, in_len);
	}

	public int getStringWidth( String in_str )
	{
		return (int)mPaint.measureText(in_str);
	}

	public GofFontCanvas createWorkingCanvas( int w, int h)
	{
		// Only one working canvas exists at a time; the old one is dropped without calling its
		// cleanUp.
		this.destroyWorkingCanvas();

		mWorkingCanvas = new GofFontCanvas( w, h, this);

		if ( mWorkingCanvas != null ) {
			mWorkingCanvas.setActivity(gof_activity);
		}

		return mWorkingCanvas;
	}
	
	public GofFontCanvas createWorkingCanvas( byte[] in_array, int w, int h)
	{
		this.destroyWorkingCanvas();

		// The bytes seed the canvas bitmap, one byte per pixel in ALPHA_8, so the array must cover
		// the whole bitmap.
		ByteBuffer bb = ByteBuffer.wrap( in_array, 0, in_array.length );
		mWorkingCanvas = new GofFontCanvas( bb, w, h, this); 
		
		if ( mWorkingCanvas != null ) {
			mWorkingCanvas.setActivity(gof_activity);
		}
		
		return mWorkingCanvas;
	}
	
	public void destroyWorkingCanvas()
	{	
		if( mWorkingCanvas != null )
		{
			t_idx += 1;
			mWorkingCanvas = null;
		}
	}

	public void destroyWorkingCanvas(int in_idx)
	{	
		if( mWorkingCanvas != null )
		{
			t_idx += 1;
			mWorkingCanvas = null;
		}
	}

}
