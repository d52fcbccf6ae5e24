package com.dalritra.gof2d.http;

/**
 * Receives the progress of one request made through GofHttpService; key is the sender key the
 * request was made with.
 */
public interface IHttpListener {
	/**
	 * sender_key lets one listener follow several requests at the same time.
	 */
	public void httpDidReceiveResponse(int sender_key, int status_code, Object response);

	/**
	 * @param len total length received so far
	 */
	public void httpDidReceiveData(int sender_key, int len);

	public void httpDidFinishLoading(int sender_key, String data);

	public void httpDidFinishLoading(int sender_key, byte[] data, int len);

	public void httpDidFinishError(int sender_key, String emsg);

	public void httpDidFailWithError(int sender_key, String emsg);

	/**
	 * true skips every TLS check of the request.
	 */
	public boolean httpNoNeedToVerifySSLCerts(int sender_key);

	/**
	 * @param fingerprint the encoded server certificate; true accepts it
	 */
	public boolean httpSSLCertFingerprintMatches(int sender_key, byte[] fingerprint);
}
