package com.dalritra.hwal_kakao;

public final class BuildConfig {
	public final static boolean DEBUG = false;

}
