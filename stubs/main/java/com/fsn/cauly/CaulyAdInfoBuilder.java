/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfoBuilder: builds a CaulyAdInfo for an app code.
 */
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	private final String appCode;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode);
	}
}
