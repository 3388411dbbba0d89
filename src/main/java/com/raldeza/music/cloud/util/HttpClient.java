/*
 * Fetches a URL with HttpURLConnection and returns the body decoded as UTF-8, turning every
 * failure into an empty string.
 */
package com.raldeza.music.cloud.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain GET. get returns the body as text, or "" when the request fails or the status is not
 * 2xx, so callers test TextUtils.isEmpty or let the JSON parse fail.
 */
public class HttpClient {
	/**
	 * Applies to connecting and to each read, so a stalled server fails after about 10 seconds per
	 * step.
	 */
	private static final int TIMEOUT_MS = 10 * 1000;

	public String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// HttpURLConnection follows redirects only within one protocol, so an http to https
			// redirect ends with its 3xx status and an empty result.
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// This call sends the request; an unreachable host throws here and lands in the catch.
			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				return "";
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the response declares.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return for a non-2xx status.
				conn.disconnect();
			}
		}
	}
}
