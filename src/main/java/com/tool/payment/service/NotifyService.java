/*
 * Hooks, each returning a long, that receive a PayOrder after a WeChat payment or refund
 * notification.
 */
package com.tool.payment.service;

import com.tool.payment.model.PayOrder;

/**
 * 各个模块处理通知的接口，如pay，order
 *
 */
public interface NotifyService {

	/**
	 * 处理微信通知
	 * @param payorder
	 * @param payStatus
	 */
	public long apiWeixinPayNotify(PayOrder payorder, int payStatus);
	
	public long apiWeixinRefundNotify(PayOrder payorder);
}
