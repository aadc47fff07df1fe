package com.tool.payment.service;

import com.tool.payment.model.PayParams;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 支付代理类，用来代理真实的支付类进行支付操作。<br/>
 *
 */
public interface ProxyService {
	
	/**
	 * 创建支付订单
	 * @param product
	 * @param mode
	 * @return
	 */
	public Map<String, String> createOrder(String product, String mode, HttpServletRequest request);
	
	/**
	 * 按支付参数创建支付订单
	 * @param params
	 */
	public Map<String, String> createOrder(PayParams params, HttpServletRequest request);
	
	
	/**
	 * 支付结果回调
	 * @param product
	 * @param mode
	 * @param request
	 * @return
	 */
	public String payNotify(String product, String mode, HttpServletRequest request);
	
	
	/**
	 * 退款方法
	 * @param param
	 * @param request
	 * @return
	 */
	public Map<String, String> refundOrder(Map<String, Object> param, HttpServletRequest request);

}
