/*
 * Adapts GofAsyncHttp callbacks for one request identified by sender_key, forwarding each event to
 * an IHttpListener, to native code when JNI mode is on, or to both. It appends every body chunk to
 * the connection's recvData with a running length, and on finish delivers the whole body as a
 * UTF-8 string or a byte array. Finish or failure clears the pending request on the owning
 * GofHttpService. Every callback takes one lock and does nothing after onDestroyed.
 */
package com.dalritra.gof2d.http;

import com.dalritra.gof2d.utils.GofStringUtil;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;

public class GofHttpListener implements GofAsyncHttp.IListener {
	GofHttpService caller;
	int sender_key;
	int recvLen;
	IHttpListener mListener;
	boolean needToByteArray;
	boolean mDestroyed;
	boolean jniMode;
	/**
	 * When true, the default for the first constructor, chunks are still buffered but no progress
	 * callbacks are made.
	 */
	boolean ignoreRecvDataCallbackUntilFinish;
	
	Object _lock;
	
	public GofHttpListener(GofHttpService service, int sender_key_,
			boolean wantResultAsByteArray, IHttpListener listener_) {
		recvLen = 0;
		_lock = new Object();
		caller = service;
		sender_key = sender_key_;
		mDestroyed = false;
		mListener = listener_;
		needToByteArray = wantResultAsByteArray;
		jniMode = false;
		
		ignoreRecvDataCallbackUntilFinish = true;
	}
	
	public GofHttpListener(GofHttpService service, int sender_key_,
			boolean wantResultAsByteArray, boolean ignoreRecvDataCallbackUntilFinish_, IHttpListener listener_) {
		recvLen = 0;
		_lock = new Object();
		caller = service;
		sender_key = sender_key_;
		mDestroyed = false;
		mListener = listener_;
		needToByteArray = wantResultAsByteArray;
		jniMode = false;
		
		ignoreRecvDataCallbackUntilFinish = ignoreRecvDataCallbackUntilFinish_;
	}
	
	public void setJNIMode(boolean b) {
		jniMode = b;
	}
	
	/**
	 * Detaches from the service; afterwards every callback does nothing and both certificate
	 * checks return false.
	 */
	public void onDestroyed() {
		synchronized (_lock) {
			caller = null;
			mDestroyed = true;
		}
	}
	
	@Override
	public void connectionDidReceiveResponse(GofAsyncHttp connection, HttpResponse response) {
		synchronized (_lock) {
			if (!mDestroyed) {
				if (mListener != null)
					mListener.httpDidReceiveResponse(sender_key, response.getStatusLine().getStatusCode(), response);
				
				if(jniMode)
					httpDidReceiveResponse(sender_key, response.getStatusLine().getStatusCode(), response);
			}
		}
	}

	@Override
	public void connectionDidReceiveData(GofAsyncHttp connection, byte[] data, int len) {
		synchronized (_lock) {
			if (!mDestroyed) {
				// Only len bytes of the 512-byte chunk are kept. Example: chunks of 512 and 100
				// bytes give recvLen 612, and progress callbacks report 512 then 612.
				connection.recvData.write(data, 0, len);
				recvLen += len;
				
				if (!ignoreRecvDataCallbackUntilFinish) {
					if (mListener != null)
						mListener.httpDidReceiveData(sender_key, recvLen);
					
					if (jniMode)
						httpDidReceiveData(sender_key, recvLen);
				}
			}
		}
	}

	@Override
	public void connectionDidFinishLoading(GofAsyncHttp connection) {
		synchronized (_lock) {
			if (!mDestroyed) {
				if (caller != null) {
					// The service is marked idle before the result is delivered, so a listener can
					// start a new request from inside the callback.
					caller.mReqPend = false;
					caller.mRequest = null;
				}
				// With no service attached, the listener marks itself destroyed, so later
				// callbacks are ignored.
				mDestroyed = caller == null;
				try {
					ByteArrayOutputStream recvData = connection.recvData;
					if (mListener != null) {
						if (!needToByteArray) {
							String s = GofStringUtil.utf8string(recvData.toByteArray());
							mListener.httpDidFinishLoading(sender_key, s);
						} else
							mListener.httpDidFinishLoading(sender_key, recvData.toByteArray(), recvLen);
					}
					
					if (jniMode) {
						if (!needToByteArray) {
							String s = GofStringUtil.utf8string(recvData.toByteArray());
							httpDidFinishString(sender_key, s);
						} else
							httpDidFinishArray(sender_key, recvData.toByteArray(), recvLen);
					}
				} catch (Exception e) {
					// A failure while converting or delivering the body is reported through the
					// finish-error callbacks, not the connection-failure ones.
					String emsg = e.getMessage();
					if (mListener != null)
						mListener.httpDidFinishError(sender_key, emsg);
					if(jniMode)
						httpDidFinishError(sender_key, emsg);
				}
			}
		}
	}

	@Override
	public void connectionDidFailWithError(GofAsyncHttp connection, Exception e) {
		synchronized (_lock) {
			if (!mDestroyed) {
				if (caller != null) {
					caller.mReqPend = false;
					caller.mRequest = null;
				}
				mDestroyed = caller == null;
				if (mListener != null)
					mListener.httpDidFailWithError(sender_key, e.getMessage());
				if (jniMode)
					httpDidFailWithError(sender_key, e.getMessage());
			}
		}
	}

	@Override
	public boolean noNeedToVerifySSLCerts() {
		boolean not_needed = false;
		synchronized (_lock) {
			// Both sides must agree: the value starts true, takes the listener's answer, and
			// native code is asked only while it is still true; with neither listener nor JNI mode
			// it stays false.
			if (!mDestroyed && (mListener != null || jniMode)) {
				not_needed = true;
				if (mListener != null)
					not_needed = mListener.httpNoNeedToVerifySSLCerts(sender_key);
				
				if (jniMode) {
					if (not_needed) {
						not_needed = httpNoNeedToVerifySSLCerts(sender_key);
					}
				}
			}
		}
		return not_needed;
	}

	@Override
	public boolean SSLCertFingerprintMatches(byte[] fingerprint_) {
		// Same combination as noNeedToVerifySSLCerts: a match needs the listener and, in JNI mode,
		// native code, each of those consulted to return true.
		boolean matches = false;
		synchronized (_lock) {
			if (!mDestroyed && (mListener != null || jniMode)) {
				matches = true;
				if (mListener != null)
					matches = mListener.httpSSLCertFingerprintMatches(sender_key, fingerprint_);
				
				if (jniMode) {
					if (matches) {
						matches = httpSSLCertFingerprintMatches(sender_key, fingerprint_);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Native counterparts of the listener callbacks, called only when jniMode is set.
	 */
	private native void httpDidReceiveResponse(int sender_key, int statusCode, Object response);

	private native void httpDidReceiveData(int sender_key, int receivedLen);

	private native void httpDidFinishString(int sender_key, String result);

	private native void httpDidFinishArray(int sender_key, byte[] result, int result_len);

	private native void httpDidFinishError(int sender_key, String message);
	
	private native boolean httpNoNeedToVerifySSLCerts(int sender_key);
	
	private native void httpDidFailWithError(int sender_key, String message);
	
	private native boolean httpSSLCertFingerprintMatches(int sender_key, byte[] fingerprint);
}
