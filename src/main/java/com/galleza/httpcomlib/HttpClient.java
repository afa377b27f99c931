/*
 * Sends a GET with any given request headers and returns the status and fully read body as a
 * Response. An IOException returns null instead and stores its text as the error message. Each
 * call clears that message first, so errorMessage() describes only the latest call.
 */
package com.galleza.httpcomlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain GET requests over HttpURLConnection. Any HTTP answer is a Response; when none came,
 * get returns null and errorMessage() says why.
 */
public class HttpClient {
	private String _errorMessage = null;

	public Response get(URL url, Map<String, String> headers) {
		_errorMessage = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and up are read from the error stream, so a 404 body still arrives;
			// if that stream is null, readAll returns an empty array.
			InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			return new Response(status, readAll(in));
		} catch (IOException e) {
			_errorMessage = e.toString();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public String errorMessage() {
		return _errorMessage;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; )
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
		}
		return out.toByteArray();
	}
}
