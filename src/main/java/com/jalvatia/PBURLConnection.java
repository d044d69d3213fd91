package com.jalvatia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET through HttpURLConnection, so the JVM's proxy settings apply.
 */
public class PBURLConnection {

	public String connectToURL(String url) {
		return connectToURL(url, "");
	}

	/**
	 * Returns the body exactly as sent, line ends included, or null when the request fails.
	 */
	public String connectToURL(String url, String params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + params).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			PBLog.e("PBURLConnection", url + ": " + e.toString());
			return null;
		}
	}
}
