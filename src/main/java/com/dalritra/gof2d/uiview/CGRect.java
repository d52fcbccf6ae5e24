package com.dalritra.gof2d.uiview;

/**
 * A view frame in pixels: top-left corner and size.
 */
public class CGRect {
	
	/**
	 * All four fields start at 0. Nothing here keeps width or height non-negative.
	 */
	public int posX;
	public int posY;
	public int width;
	public int height;
}
