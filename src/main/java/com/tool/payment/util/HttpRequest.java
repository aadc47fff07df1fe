/*
 * HTTP helpers: sendPost opens a connection for a url and passes it to post, which HttpsRequest
 * also calls with a connection it has fitted with a client certificate; requestToString reads the
 * body of an incoming request.
 */
package com.tool.payment.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

public class HttpRequest {

	private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);

	/**
	 * POSTs body in UTF-8 and returns the answer's body, or null when the request fails.
	 */
	public static String sendPost(String url, String body) {
		try {
			return post((HttpURLConnection) new URL(url).openConnection(), body);
		} catch (IOException e) {
			logger.error("POST请求失败：" + url, e);
			return null;
		}
	}

	/**
	 * Package-private so HttpsRequest can share this POST; it throws IOException, also for answers
	 * with an error status, since getInputStream throws on those.
	 */
	static String post(HttpURLConnection conn, String body) throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// 10 s to connect and 30 s to read the answer; a timeout surfaces as an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 读取请求体
	 */
	public static String requestToString(HttpServletRequest request) throws IOException {
		// The body is read as UTF-8 whatever charset the request declares.
		return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
	}
}
