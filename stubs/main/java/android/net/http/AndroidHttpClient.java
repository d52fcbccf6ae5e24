/*
 * Stand-in for Android's android.net.http.AndroidHttpClient (gone from the platform since API 23): an
 * HTTP client with a user agent, handing on to Apache httpclient's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient {
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		// Android's own AndroidHttpClient never follows redirects; this DefaultHttpClient does.
		delegate = new DefaultHttpClient();
		delegate.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
