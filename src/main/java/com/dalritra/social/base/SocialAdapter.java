/*
 * Declares the operations a social platform backend must supply: login state, messages, image and
 * payment posts, story posting, friends, authorisation and reading data from an incoming Intent.
 * SocialManager.getCurrentPlatform hands callers one implementation of it. The Intent methods form
 * their own group: parserIntent takes an Intent and reports success as a boolean, and the sender,
 * reason and extra getters, setIntentReason and clearIntentExtra work alongside it.
 */
package com.dalritra.social.base;

import android.content.Intent;
import android.graphics.Bitmap;

public abstract interface SocialAdapter {
	public abstract void localUser();
	public abstract void login();
	public abstract void logout();
	public abstract void unregister();
	
	/**
	 * Takes the standard Activity result triple, so an implementation can receive results from
	 * activities the platform launched.
	 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
	
	public abstract void sendMessage(String message,long targetUsn);
	public abstract void sendMessageExt(String message,long targetUsn, long sourceUsn, int reason);
	/**
	 * This overload differs from the one above only in its last argument, a String extra instead
	 * of an int reason.
	 */
	public abstract void sendMessageExt(String message,long targetUsn, long sourceUsn, String extra);
	
	public abstract void sendImageMessage(String message, long targetUsn, String imageUrl, int width, int height, String templateId);
	public abstract void sendPaymentInfo	(String lastOrderId, String lastProdId, String lastProdPrice);
	
	public abstract void registerPPI(long ppiId);
	
	/**
	 * Interface members are implicitly public and abstract, so this has the same visibility as the
	 * methods that spell it out.
	 */
	void sendCsEmail(String address, String body);

	public abstract void startPostStoryActivity(byte[] in_data, int width, int height, String in_str);
	public abstract void startPostStoryActivity(Bitmap in_bitmap, String in_str);
	public abstract void startPostStoryActivity(String in_str);
	
	/**
	 * Apart from the single-string overload, this is the only story method that takes a title, an
	 * execute URL and a file name.
	 */
	public abstract void startPostSroryActivity(String title,String message, String imageUrl, String executeUrl, String fileName);
	public abstract void startPostStoryActivity(String imageUrl, String postStr);
	
	public abstract void getFriends();
	public abstract void authorize();
	
	public abstract boolean parserIntent(Intent intent);
	public abstract long getIntentSender();
	public abstract int getIntentReason();
	public abstract void setIntentReason(int intentReason);
	public abstract String getIntentExtra(String extraName);
	public abstract void clearIntentExtra();
}
