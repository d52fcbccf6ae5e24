/*
 * Startup activity that turns logging off when constructed, sends results for request codes 2010
 * to 2012 to GoogleActivity and all other codes to the current social platform, and asks that
 * platform to authorize again on every resume.
 */
package com.dalritra.hwal_kakao;

import android.content.Intent;

import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.google.GoogleActivity;
import com.dalritra.social.base.SocialManager;

public class FunterStartupActivity 
extends GoogleActivity {
	
	public FunterStartupActivity() {
		MyLog.enable(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google login, unlink and achievements requests are handled by GoogleActivity
		if ( requestCode == 2010 ||
			 requestCode == 2011 || 
			 requestCode == 2012 ) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			SocialManager.getCurrentPlatform().
			onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SocialManager.getCurrentPlatform().authorize();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
