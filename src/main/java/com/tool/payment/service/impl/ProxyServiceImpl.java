/*
 * Picks the Spring bean that implements PaymentService for a product name and forwards each call
 * to it. Both create calls pass the relative notify path notify/{product}/{mode}, which the Alipay
 * service prefixes with the request's base URL. payNotify chooses the service by product alone,
 * and mode is only passed along.
 */
package com.tool.payment.service.impl;

import com.tool.payment.enums.ProductEnum;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.PaymentService;
import com.tool.payment.service.ProxyService;
import com.tool.payment.spring.SpringContextHolder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProxyServiceImpl implements ProxyService {
	private static final Logger logger = LoggerFactory.getLogger(ProxyServiceImpl.class);

	@Override
	public Map<String, String> createOrder(String product, String mode, HttpServletRequest request) {
		String notifyUrl = "notify/" + product + "/" + mode;
		return getPaymentService(product, mode).createOrder(product, mode, notifyUrl, request);
	}

	@Override
	public Map<String, String> createOrder(PayParams params, HttpServletRequest request) {
		String product = params.getProduct();
		String mode = params.getMode();
		String notifyUrl = "notify/" + product + "/" + mode;
		return getPaymentService(product, mode).createOrder(notifyUrl, params, request);
	}

	@Override
	public String payNotify(String product, String mode, HttpServletRequest request) {	
		return getPaymentService(product, mode).payNotify(request);
	}

	
	@Override
	public Map<String, String> refundOrder(Map<String, Object> param, HttpServletRequest request) {
		// A missing key gives the string "null", which matches no product.
		String product = String.valueOf(param.get("product"));
		String mode = String.valueOf(param.get("mode"));
		return getPaymentService(product, mode).refundOrder(param);
	}

	private PaymentService getPaymentService(String product, String mode) {
		PaymentService paymentService = null;
		//如果支付方式是微信
		if (product.equals(ProductEnum.WEIXIN.name)) {
			paymentService = SpringContextHolder.getBean(WeixinPaymentServiceImpl.class);
		} else if (product.equals(ProductEnum.ALIPAY.name)) {
			paymentService = SpringContextHolder.getBean(AlipayPaymentServiceImpl.class);
		}
		// An unmatched product logs an error and returns null, so the calling method then throws
		// NullPointerException.
		if (paymentService == null) {
			logger.error("ProxyServiceImpl 没有匹配到代理的支付实现");
		}
		return paymentService;
	}
}
