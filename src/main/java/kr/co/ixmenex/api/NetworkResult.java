package kr.co.ixmenex.api;

import java.util.Map;

/**
 * The reward server's result (RESULT_CODE of the parsed reply).
 */
public class NetworkResult {

	private int resultCode;

	public static NetworkResult from(Map<String, String> result) {
		NetworkResult networkResult = new NetworkResult();
		// trim allows spaces around the number, so " -3 " gives -3. A missing key throws
		// NullPointerException.
		networkResult.resultCode = Integer.parseInt(result.get("RESULT_CODE").trim());
		return networkResult;
	}

	/** RESULT_CODE: positive on success, the server's negative error code otherwise. */
	public int getResultCode() {
		return resultCode;
	}
}
