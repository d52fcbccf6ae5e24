package com.dalritra.gof2d.uiview;

/**
 * A view owned by a UIViewController (its "mother").
 */
public interface UIView {
	
	/**
	 * The misspelled name stands as it is, and implementers must override exactly this name.
	 */
	public UIViewController getMotehr();
	public void setMother(UIViewController inMother);
}
