/*
 * Stand-in for the Kakao SDK's com.kakao.api.util.KakaoTextUtils: text helpers.
 */
package com.kakao.api.util;

public class KakaoTextUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
