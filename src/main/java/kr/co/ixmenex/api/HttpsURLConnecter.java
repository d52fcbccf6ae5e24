package kr.co.ixmenex.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POST to the reward server (http or https); post() returns the reply text.
 */
public class HttpsURLConnecter {

	private URL url;
	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * context is neither kept nor used.
	 */
	public HttpsURLConnecter(URL url, Context context) {
		this.url = url;
	}

	/** The form parameters that post() posts. */
	public void setParams(Map<String, String> params) {
		// The map is kept, not copied, so later changes to it show in the next post().
		this.params = params;
	}

	/**
	 * Posts the form parameters (application/x-www-form-urlencoded, UTF-8) and returns the reply
	 * body as text; for an error status the error body is returned ("" when there is none).
	 */
	public String post() throws IOException {
		StringBuilder form = new StringBuilder();
		// Parameters follow the map's iteration order, which for a HashMap has no fixed order. A
		// null key or value makes URLEncoder throw.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// For example, {"a": "x y"} becomes a=x+y.
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// getResponseCode completes the request if needed. Statuses of 400 and up are read
			// from the error stream, which may be null.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
