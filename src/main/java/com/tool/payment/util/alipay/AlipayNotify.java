package com.tool.payment.util.alipay;

import java.util.Map;

/**
 * 支付宝通知验签
 */
public class AlipayNotify {

	/**
	 * True when the notification's sign equals the one computed over its other params with the
	 * alipay key. No Alipay server is asked.
	 */
	public static boolean verify(Map<String, String> params) {
		String sign = params.get("sign");
		// A missing sign fails. The comparison is case-sensitive, so the right sign in uppercase
		// fails too.
		return sign != null && sign.equals(AlipaySubmit.buildRequestMysign(params));
	}
}
