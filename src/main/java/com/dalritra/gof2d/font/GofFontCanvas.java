/*
 * Renders glyphs into an alpha-only bitmap using the Paint owned by a GofFontBridge, and exposes
 * the pixels as bytes or writes them to a PNG. Both constructors create the bitmap, then bind the
 * bridge's Paint and ascender. Drawing positions are shifted down by that ascender, so callers
 * pass the top of the text line. After cleanUp the draw methods do nothing.
 */
package com.dalritra.gof2d.font;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class GofFontCanvas {

	GofFontBridge mBridge;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint;
	
	/**
	 * A reused one-element buffer, so drawing a single char allocates no array.
	 */
	private char chs[] = new char[1];
	
	int yOff;
	
	Activity gof_activity;
	
	public GofFontCanvas(int in_w, int in_h, GofFontBridge in_bridge)
	{
		mBitmap = Bitmap.createBitmap( in_w, in_h, Bitmap.Config.ALPHA_8 );
		if( mBitmap != null ){
			finalize_canvas_create( in_bridge );
		}
		
		
	}
	
	public GofFontCanvas(ByteBuffer in_array, int in_w, int in_h, GofFontBridge in_bridge)
	{
		mBitmap = Bitmap.createBitmap( in_w, in_h, Bitmap.Config.ALPHA_8 );
		if( mBitmap != null ){
			mBitmap.copyPixelsFromBuffer(in_array);
			finalize_canvas_create( in_bridge );
		}
	}
	
	private void finalize_canvas_create(GofFontBridge in_bridge)
	{
		mCanvas = new Canvas(mBitmap);
		if( mCanvas == null ){
			
		}  
		        
		mBridge = in_bridge;
		mPaint = mBridge.getPaint();
		
		// Captured once, so a later setFontSize on the bridge changes the glyph size but not this
		// offset.
		yOff = mBridge.getFontAsceder();
	}
	
	public void cleanUp()
	{
		mBitmap = null;
		mCanvas = null;
		mPaint = null;
	}
	
	public void drawChar(int in_x, int in_y, char ch )
	{
		
		if( mPaint != null )
		{
			chs[0] = ch;
			// in_y is the top of the glyph cell: with an ascender of 11, in_y 0 puts the baseline
			// at 11.
			mCanvas.drawText( chs, 0, 1, in_x, in_y+yOff, mPaint);
		}
	}
	
	public void drawCharWithClear(int in_x, int in_y, char ch )
	{
		
		if( mPaint != null )
		{
			chs[0] = ch;
			// The cell is cleared to transparent before the glyph is drawn.
			mBitmap.eraseColor( Color.TRANSPARENT );
			mCanvas.drawText( chs, 0, 1, in_x, in_y+yOff, mPaint);
		}
	}
	
	public void drawString(int in_x, int in_y, String in_str )
	{
		if( mPaint != null )
		{
			mCanvas.drawText( in_str, 0, in_str.length(), in_x, in_y+yOff, mPaint);
		}
	}

	public void save( int index )
	{
	     FileOutputStream fos = null;
	     try
	     {
			// Writes to an external-storage subfolder under a two-digit name; index 7 gives
			// 07.png.
			fos = new FileOutputStream(String.format("%s/flfoo/%02d.png", Environment.getExternalStorageDirectory().toString(), index));

			Bitmap w_bitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), false);
			w_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
	     }
	     catch (IOException e) {
	        e.printStackTrace();
	     }
	     finally{
	        try {
	        	fos.close();
	        } catch (Exception ignore) {}
	     }

	}

	public byte[] getBitmapBuffer()
	{
		// Bitmap 정보 추출
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		int bRow = mBitmap.getRowBytes();
		
		ByteBuffer b_buffer;
		byte[] rBuf = null;
		
		// Returns null when the bitmap has no width or height.
		if( bw > 0 && bh > 0 )
		{
			// Sized by row bytes rather than width, so any row padding fits; the array backing the
			// buffer is returned directly after copyPixelsToBuffer fills it.
			b_buffer = ByteBuffer.allocate( bh * bRow );
			b_buffer.rewind();
			
			mBitmap.copyPixelsToBuffer( b_buffer );
			rBuf = b_buffer.array();
		}
		return rBuf;
		
	}
	
	public void setActivity( Activity in_activity ) {
		gof_activity = in_activity;
	}
}
