package com.dalritra.gof2d.http;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the client of one GofAsyncHttp request. Its https certificate and host name checks ask
 * the request's listener: when it answers noNeedToVerifySSLCerts every check is skipped,
 * otherwise the server certificate is accepted only when SSLCertFingerprintMatches says so.
 */
public class GofHttpClient {
	static final int CONNECTION_TIMEOUT = 20 * 1000;
	static final int SOCKET_TIMEOUT = 30 * 1000;

	// Android 4.1 ~ 4.4 support TLS 1.1 and 1.2 but do not turn them on.
	static final String[] TLS_PROTOCOLS_JELLYBEAN = { "TLSv1.2", "TLSv1.1", "TLSv1" };

	/**
	 * sdkInt is an API level, and only 16 to 19 get TLS 1.2 and 1.1 turned on. The listener is
	 * asked at every handshake, so its answer may differ from one connection to the next.
	 */
	public static HttpClient createClient(int sdkInt, final GofAsyncHttp.IListener listener) {
		HttpParams params = new BasicHttpParams();
		// the timeouts let GofAsyncHttp retry a connection that hangs
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);

		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (listener.noNeedToVerifySSLCerts())
					return;
				// Only the encoding of the first certificate in the chain goes to the listener. A
				// missing or empty chain is refused before the listener is asked.
				if (chain == null || chain.length == 0 || !listener.SSLCertFingerprintMatches(chain[0].getEncoded()))
					throw new CertificateException("server certificate not accepted");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};

		AbstractVerifier hostVerifier = new AbstractVerifier() {
			@Override
			public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
				// false selects AbstractVerifier's non-strict wildcard matching of the host
				// against the names in the certificate.
				if (!listener.noNeedToVerifySSLCerts())
					verify(host, cns, subjectAlts, false);
			}
		};

		try {
			// Null key managers and null randomness mean no client certificate and the platform's
			// default random source.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { tm }, null);
			// null leaves the socket's default protocols unchanged.
			final String[] protocols = (sdkInt >= Build.VERSION_CODES.JELLY_BEAN && sdkInt < Build.VERSION_CODES.KITKAT_WATCH) ? TLS_PROTOCOLS_JELLYBEAN : null;
			final javax.net.ssl.SSLSocketFactory tls = ctx.getSocketFactory();
			// Only the constructors and methods that Android's own copy of this class shares with
			// httpclient 4.5 are used: the sockets come from ctx.
			SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null) {
				@Override
				public Socket createSocket() throws IOException {
					// The protocols are set on the still unconnected socket, so they apply to its
					// later handshake.
					SSLSocket s = (SSLSocket) tls.createSocket();
					if (protocols != null)
						s.setEnabledProtocols(protocols);
					return s;
				}

				@Override
				public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
					return tls.createSocket(socket, host, port, autoClose);
				}
			};
			sf.setHostnameVerifier(hostVerifier);
			// Replaces the default https scheme, so every https request of this client uses sf.
			// 443 is only the default port.
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
		} catch (GeneralSecurityException e) {
			// createClient declares no checked exceptions, so a failure to build the TLS context
			// surfaces unchecked.
			throw new IllegalStateException(e);
		}
		return client;
	}
}
