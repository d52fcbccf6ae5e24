package com.dalritra.gof2d.sys;

/**
 * Gets the back key first; answers true when it consumed it.
 */
public interface IBackButtonListener
{
	boolean processBack();
}
