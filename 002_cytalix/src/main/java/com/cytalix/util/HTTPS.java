/*
 * Sends a JSON body by POST and returns the response body as UTF-8 text, whatever the status.
 * Bodies with status 400 or above are read from the error stream instead of throwing. Connecting
 * and reading each time out after 10 s, and the connection is disconnected on every path.
 */
package com.cytalix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

// 라이선스 서버 등에 JSON 을 POST 하는 HTTP(S) client
@Component
public class HTTPS {

	public String post(String url, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Closing the stream completes the request body before the status is read.
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			c.disconnect();
		}
	}
}
