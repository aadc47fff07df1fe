package com.tool.payment.service;

import com.tool.payment.model.PayOrder;

/**
 * 支付订单服务
 */
public interface PayOrderService {
	
	public void savePayOrder(PayOrder payOrder);
	
	/**
	 * Takes Object so callers can pass the id as a String, as payNotify does with out_trade_no.
	 */
	public PayOrder getPayOrderById(Object payOrderId);
	
	public void updatePayOrder(PayOrder payOrder);
	
	/**
	 *  获取成功订单
	 * @param workid
	 * @param payType 支付方式
	 * @param payObjType 支付对象类型
	 * @return
	 */
	public PayOrder getSuccessPayOrderByWorkid(long workid, Integer payType, Integer payObjType);
	
}
