/*
 * Tests that the font bridge rasterizes text for the engine. After createFontFace sets a size, a
 * working canvas draws single characters into a buffer with one byte per pixel, and getStringWidth
 * measures text. GraphicsMode NATIVE makes Robolectric draw real glyph pixels, which the coverage
 * counts depend on.
 */
package com.dalritra.gof2d.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalritra.funtero.FunteroMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.TestApp;

/** The engine's font bridge: glyphs drawn into the working canvas come back as an ALPHA_8 buffer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontBridgeTest {
	GofFontBridge bridge;

	@Before
	public void setUp() {
		TestApp.create();
		FunteroMain.mGofMgr.CreateGLSurface(true);
		FunteroMain.mGofMgr.GetGLRenderer().onSurfaceChanged(null, 480, 800);
		bridge = FunteroMain.mGofMgr.GetFontBridge();
	}

	/** Pixels with any coverage. */
	static int inked(byte[] buf) {
		// Counts nonzero bytes, so any partial coverage counts as ink and 0 means a blank canvas.
		int n = 0;
		for (byte b : buf)
			if (b != 0)
				n++;
		return n;
	}

	@Test
	public void glyphDrawnIntoWorkingCanvasGivesNonEmptyAlpha8Buffer() {
		bridge.createFontFace(24);
		// Both metrics are positive, so the descender is given as a distance below the baseline.
		assertTrue(bridge.getFontAsceder() > 0 && bridge.getFontDescender() > 0);
		GofFontCanvas canvas = bridge.createWorkingCanvas(32, 32);
		assertEquals(0, inked(canvas.getBitmapBuffer()));

		// the engine passes the top of the cell; the glyph lands below it
		canvas.drawChar(2, 0, 'W');
		byte[] buf = canvas.getBitmapBuffer();
		assertEquals(32 * 32, buf.length); // one byte a pixel
		// More than 20 of the 1024 pixels carry ink, so a glyph was drawn.
		assertTrue(inked(buf) > 20);
	}

	@Test
	public void drawWithClearGivesTheGlyphOnAnEmptyCell() {
		bridge.createFontFace(24);
		GofFontCanvas fresh = bridge.createWorkingCanvas(32, 28);
		fresh.drawChar(2, 0, 'W');
		GofFontCanvas reused = bridge.createWorkingCanvas(32, 28);
		reused.drawChar(2, 0, 'M');
		// drawCharWithClear wipes what M left before drawing W, so the reused buffer matches a
		// fresh canvas byte for byte.
		reused.drawCharWithClear(2, 0, 'W');
		assertArrayEquals(fresh.getBitmapBuffer(), reused.getBitmapBuffer());
	}

	@Test
	public void stringWidthGrowsWithTheTextAndTheSize() {
		bridge.createFontFace(20);
		int one = bridge.getStringWidth("W");
		int three = bridge.getStringWidth("WWW");
		assertTrue(one > 0 && three > 2 * one);
		// With a count of 1 only the first character of the array is measured, so the result
		// equals the width of W.
		assertEquals(one, bridge.getStringWidth("WWW".toCharArray(), 1));
		bridge.setFontSize(40);
		// Doubling the size to 40 makes the same text wider.
		assertTrue(bridge.getStringWidth("W") > one);
	}
}
