/*
 * Helpers for payment requests: a random 32-character nonce, and a query-string form of a
 * parameter map that AlipaySubmit hashes for its signature.
 */
package com.tool.payment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class CommonUtil {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 32位随机字符串（字母和数字）
	 */
	public static String CreateNoncestr() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 按key的ASCII码排序，拼成key1=value1&key2=value2，空值不参与；urlencode为true时value按utf-8编码
	 */
	public static String FormatBizQueryParaMap(Map<String, String> paraMap, boolean urlencode) {
		StringBuilder sb = new StringBuilder();
		try {
			// TreeMap orders keys by String.compareTo, which for ASCII keys is ASCII order; e.g.
			// {b=2, a=1, c=""} gives a=1&b=2. A null map or a null key throws here.
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(paraMap).entrySet()) {
				String value = entry.getValue();
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				if (urlencode) {
					value = URLEncoder.encode(value, "utf-8");
				}
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(entry.getKey()).append("=").append(value);
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
