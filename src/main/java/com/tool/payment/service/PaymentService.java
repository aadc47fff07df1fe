package com.tool.payment.service;

import com.tool.payment.model.PayParams;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 支付接口
 *
 */
public interface PaymentService {
	
	/**创建订单**/
	public Map<String, String> createOrder(String product, String mode, String notifyUrl, HttpServletRequest request);
	
	/**作业支付
	 * @param notifyUrl 回调url
	 * @param request 
	 */
	public Map<String, String> createOrder(String notifyUrl, PayParams params, HttpServletRequest request);
	
	/**支付结果回调*/
	public String  payNotify(HttpServletRequest request);
	
	/**退款**/
	public Map<String, String> refundOrder(Map<String, Object> param);

}
