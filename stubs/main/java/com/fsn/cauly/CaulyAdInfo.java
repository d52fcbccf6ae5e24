/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfo: the ad settings built by
 * CaulyAdInfoBuilder, here the app code.
 */
package com.fsn.cauly;

public class CaulyAdInfo {
	public final String appCode;

	CaulyAdInfo(String appCode) {
		this.appCode = appCode;
	}
}
