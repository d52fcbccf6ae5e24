package com.dalritra.gof2d.uiview;

/**
 * Owner of UIViews.
 */
public class UIViewController {
}
