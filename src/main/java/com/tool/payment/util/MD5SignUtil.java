package com.tool.payment.util;

import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;

/**
 * 微信支付MD5签名
 */
public class MD5SignUtil {

	/**
	 * The lowercase MD5 hex of content + "&key=" + key, in UTF-8.
	 */
	public static String Sign(String content, String key) {
		// content must not end with &, since this adds the separator before key.
		return DigestUtils.md5DigestAsHex((content + "&key=" + key).getBytes(StandardCharsets.UTF_8));
	}
}
