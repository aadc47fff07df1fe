/*
 * Builds the Alipay MD5 signature and an HTML form that carries the signed parameters to the
 * gateway. paraFilter drops unsigned and empty fields, buildRequestMysign hashes the rest with the
 * key from PaymentConfig, and buildRequest adds sign and sign_type and renders hidden inputs plus
 * a script that submits the form on load. AlipayNotify reuses buildRequestMysign to check incoming
 * notifications.
 */
package com.tool.payment.util.alipay;

import com.tool.payment.PaymentConfig;
import com.tool.payment.util.CommonUtil;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * 支付宝即时到账请求：MD5签名并生成自动提交的表单
 */
public class AlipaySubmit {

	/**
	 * Ends with ? so that _input_charset can be appended as the query.
	 */
	private static final String ALIPAY_GATEWAY_NEW = "https://mapi.alipay.com/gateway.do?";

	/**
	 * The params with empty values, sign and sign_type left out, sorted by key.
	 */
	private static Map<String, String> paraFilter(Map<String, String> params) {
		Map<String, String> result = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			// The comparison ignores case, so SIGN or Sign_Type are dropped too; an empty value is
			// left out of both the signature and the form.
			if (StringUtils.isNotEmpty(entry.getValue()) && !key.equalsIgnoreCase("sign") && !key.equalsIgnoreCase("sign_type")) {
				result.put(key, entry.getValue());
			}
		}
		return result;
	}

	/**
	 * 签名：过滤后的参数拼成key=value&...，直接接上支付宝密钥，取小写MD5
	 */
	static String buildRequestMysign(Map<String, String> params) {
		PaymentConfig config = PaymentConfig.getInstance();
		// The key follows directly with no & before it, unlike MD5SignUtil's &key=; e.g. a=1&b=2
		// followed by the key.
		String prestr = CommonUtil.FormatBizQueryParaMap(paraFilter(params), false) + config.getAlipayKey();
		// Hashed in the configured input charset, the same one named in the form's action url.
		return DigestUtils.md5DigestAsHex(prestr.getBytes(Charset.forName(config.getAlipayInputCharset())));
	}

	/**
	 * 生成提交到支付宝网关的表单
	 * @param params 请求参数
	 * @param method 提交方式 get或post
	 * @param buttonName 确认按钮显示文字
	 */
	public static String buildRequest(Map<String, String> params, String method, String buttonName) {
		PaymentConfig config = PaymentConfig.getInstance();
		Map<String, String> sPara = paraFilter(params);
		// Signs the unfiltered params; buildRequestMysign filters them itself, so the result
		// equals signing sPara.
		sPara.put("sign", buildRequestMysign(params));
		sPara.put("sign_type", config.getAlipaySignType());
		StringBuilder sb = new StringBuilder();
		sb.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(ALIPAY_GATEWAY_NEW).append("_input_charset=")
				.append(config.getAlipayInputCharset()).append("\" method=\"").append(method).append("\">");
		for (Map.Entry<String, String> entry : sPara.entrySet()) {
			// Values are HTML-escaped so that a quote cannot end the attribute; keys are written
			// as they are.
			sb.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"")
					.append(HtmlUtils.htmlEscape(entry.getValue(), "UTF-8")).append("\"/>");
		}
		// The submit button stays hidden because the script below submits the form as soon as the
		// page loads.
		sb.append("<input type=\"submit\" value=\"").append(buttonName).append("\" style=\"display:none;\"></form>");
		sb.append("<script>document.forms['alipaysubmit'].submit();</script>");
		return sb.toString();
	}
}
